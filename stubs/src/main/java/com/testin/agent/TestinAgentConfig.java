/* Stand-in for the Testin crash-report SDK's start-up settings (the SDK can't be had here). */
package com.testin.agent;

import android.content.Context;

public class TestinAgentConfig {

    final Context context;
    final boolean qaMaster;
    final boolean reportOnlyWifi;

    private TestinAgentConfig(Builder builder) {
        context = builder.context;
        qaMaster = builder.qaMaster;
        reportOnlyWifi = builder.reportOnlyWifi;
    }

    public static class Builder {

        private final Context context;
        private boolean qaMaster;
        private boolean reportOnlyWifi;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withQAMaster(boolean qaMaster) {
            this.qaMaster = qaMaster;
            return this;
        }

        public Builder withReportOnlyWifi(boolean reportOnlyWifi) {
            this.reportOnlyWifi = reportOnlyWifi;
            return this;
        }

        public TestinAgentConfig build() {
            return new TestinAgentConfig(this);
        }
    }
}
