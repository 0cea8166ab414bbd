// Stand-in for FastBle's com.clj.fastble.scan.BleScanRuleConfig (the library is not on Maven Central).
package com.clj.fastble.scan;

/**
 * Only MAC, auto-connect and time-out in this stub; FastBle's rule also filters by service UUIDs
 * and device names.
 */
public class BleScanRuleConfig {

    private String deviceMac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;   // FastBle's default scan time

    public String getDeviceMac() {
        return deviceMac;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private String deviceMac;
        private boolean autoConnect;
        private long scanTimeOut = 10000;

        public Builder setDeviceMac(String mac) {
            this.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.deviceMac = deviceMac;
            config.autoConnect = autoConnect;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
