package ch.oneo.cs.client.spring;

import org.springframework.beans.factory.annotation.Value;

/** An application bean that takes a server value through {@code @Value}. */
public class GreetingBean {
    @Value("${app.greeting}")
    private String greeting;

    public String getGreeting() {
        return greeting;
    }
}
