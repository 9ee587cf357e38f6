package org.daltenia.client.comm.http;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.daltenia.client.util.log.CLog;

/**
 * Finds the address of this machine in the local network (not the loopback address).
 */
public class LocalINetAddress
{
    /**
     * Host name and local IP address of the client.
     */
    public static class HostNameLocalIp
    {
        String m_hostName;

        String m_localIp;

        public HostNameLocalIp(String hostName, String localIp)
        {
            m_hostName = hostName;
            m_localIp = localIp;
        }

        public String getHostName()
        {
            return m_hostName;
        }

        public String getLocalIp()
        {
            return m_localIp;
        }
    }

    /**
     * Returns the first IPv4 address of an active, non-loopback network interface together
     * with the host name, or null if there is none.
     */
    public static HostNameLocalIp getLocalIP()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface ni = interfaces.nextElement();
                // Interfaces that are down, the loopback and virtual sub-interfaces are skipped;
                // only the addresses of an active parent interface are considered.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
                {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress address = addresses.nextElement();
                    // Only IPv4 counts; IPv6 addresses and link-local ones (169.254.x.x,
                    // self-assigned without network configuration) are passed over.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
                    {
                        // The first match wins, so with several active interfaces the result
                        // follows the order in which the platform lists them.
                        return new HostNameLocalIp(InetAddress.getLocalHost().getHostName(), address.getHostAddress());
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure, e.g. a SocketException or an unresolvable host name, is only logged and
            // yields null, as when nothing matches.
            CLog.L.log(CLog.LL_INF, "Problems when searching the local ip address: " + t.toString());
        }
        return null;
    }
}
