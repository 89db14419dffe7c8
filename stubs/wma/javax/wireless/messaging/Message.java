/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves for MicroEmulator: only the members the program calls. On the run classpath, so that an
 * sms:// connection opens in MicroEmulator (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
