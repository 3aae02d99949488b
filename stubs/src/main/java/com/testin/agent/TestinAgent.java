/* Stand-in for the Testin crash-report SDK's entry point: it keeps the settings and reports nothing. */
package com.testin.agent;

public class TestinAgent {

    private static TestinAgentConfig config;

    public static void init(TestinAgentConfig agentConfig) {
        config = agentConfig;
    }
}
