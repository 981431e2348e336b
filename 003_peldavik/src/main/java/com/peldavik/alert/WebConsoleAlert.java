/*
 * Declares the alert webconsole.login_failures on metric /webconsole/login_failures. All of its
 * settings go to ConfigurableAlert through the constructor.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Alert on repeated failed logins to the web console.
 */
public class WebConsoleAlert extends ConfigurableAlert {
    public static final String IDENTIFIER = "webconsole.login_failures";

    /**
     * service-uuid is the only tag, and the single placeholder in the message, %(service-uuid)s,
     * must keep naming it.
     */
    public WebConsoleAlert(MetricSource context) {
        super(context, IDENTIFIER,
                "Alert on repeated failed logins to the web console.",
                "Check who tries to log in.",
                "Logins to web console %(service-uuid)s fail repeatedly.",
                AlertType.ANY_COUNTER_RATE_GREATER_ZERO_ALERT, "/webconsole/login_failures", new String[] {"service-uuid"});
    }
}
