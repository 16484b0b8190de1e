// Stand-in for io.agora.rtc.models.ClientRoleOptions of the Agora RTC 3.x SDK (native engine not
// loadable on the JVM): the latency level an audience member asks for.
package io.agora.rtc.models;

public class ClientRoleOptions {
    public int audienceLatencyLevel;
}
