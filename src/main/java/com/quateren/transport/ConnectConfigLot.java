/*
 * Builds an ordered list of ConnectConfig endpoints from configuration: a primary server under a
 * section prefix, then numbered backups Bkup1, Bkup2 and so on, until a backup is incomplete or
 * invalid. readConfigs validates each value. It takes the port from Port, or from Channel plus a
 * per-transport base port, reads the SSL and HTTP extras, and clamps connection counts.
 * replicateForDNS then turns each endpoint into one entry per resolved address, and addServer adds
 * a clone of it to servers_. Callers construct with a name prefix and a DNS flag, call readConfigs
 * or addServerToList, and read the result through servers().
 */
package com.quateren.transport;

import com.quateren.util.QuaterenConfig;
import com.quateren.util.ConfigReadUtil;
import com.quateren.util.LibInformant;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.ListIterator;

public class ConnectConfigLot
{
    /**
     * The name is prepended straight onto key names in error text with no separator, as in name_ +
     * "HostName not configured", and also forms backup names such as name + "Bkup1". expandDNS
     * decides whether replicateForDNS resolves hosts.
     */
    public ConnectConfigLot(String name, boolean expandDNS)
    {
        name_ = name;
        expandDNS_ = expandDNS;
    }

    /**
     * The defaults apply to the primary server. Backups take timeouts from the primary instead. A
     * bad primary value throws, while a missing backup value just ends the scan. Entries are
     * appended to servers_, which is not cleared here, so a second call adds to the existing list.
     */
    public void readConfigs(String cfgSection, int defConnTO,
                            int defSockTO, int defMaxConn, int defMinConn,
                            boolean useCommIniDefaults)
    throws Exception

    {
        QuaterenConfig ac = new QuaterenConfig();
        cfgSection_ = cfgSection;
        defConnTO_ = defConnTO;
        defSockTO_ = defSockTO;
        defMaxConn_ = defMaxConn;
        defMinConn_ = defMinConn;
        useIniDefaults_ = useCommIniDefaults;

        // A null section would fail with NullPointerException at length() rather than with this
        // message.
        if(cfgSection.length() == 0)
        {
            throw new Exception("readConfigs requires non-empty cfgSection arg");
        }
        // Ensures the section ends with a separator, so "net/server" becomes "net/server/" before
        // it is passed to ConfigReadUtil.
        if(cfgSection_.charAt(cfgSection_.length()-1) != '/')
            cfgSection_ = cfgSection_ + "/";

        ConnectConfig pri = new ConnectConfig(name_);
        ConfigReadUtil cfg = new ConfigReadUtil(ac, cfgSection_, name_);

        // read and validate each value of the primary server

        // HostName - required
        Object[] res = cfg.getConfigValString("HostName", null, 
                                              3, true);
        // Each lookup returns an array whose element 0 is a Boolean found flag and whose element 1
        // is the value.
        if(!(Boolean)res[0])
        {
            throw new Exception(name_ + "HostName not configured");
        }
        else
            pri.configuredHost_ = (String) res[1];

        // Transport - required
        res = cfg.getConfigValString("Transport", null, 
                                     3, true);
        if(!(Boolean)res[0])
        {
            throw new Exception(name_ + "Transport not configured");
        }
        else
            pri.transport_ = (String) res[1];

        // Port - primary either port | channel
        res = cfg.getConfigValInt("Port", 0, 1, false);
        // Port takes priority. Channel is consulted only when Port is absent, so a Port and a
        // Channel set together use the Port alone.
        if ((Boolean) res[0])   // port is set
        {
            pri.port_ = (Integer) res[1];
        }
        else  // port not set - try channel
        {
            res = cfg.getConfigValInt("Channel", 0, 
                                       3, true);
        
            if((Boolean)res[0])
            {
                int chan = (Integer) res[1];
                // Zero is accepted as a channel. Only negative values are rejected here.
                if(chan < 0)
                {
                    LibInformant.logOptional(5, "Channel must be >= 0");
                    throw new Exception(name_ + "Channel  must be >= 0");
                }
                else
                {
                    // On success, convertChannelToPort writes the derived port into pri.port_ as a
                    // side effect.
                    if(!convertChannelToPort(ac, pri, chan))
                        throw new Exception("Port number cannot be derived " +
                            "from " + name_ + "Channel");
                }
            }
            else
            {
                throw new Exception(name_ +
                        "Port and " + name_ + "Channel not configured");
            }
        }

        // if transport is SSL, get values of the CA cert chain, client cert & 
        // client keys, and match string
        if(pri.sslTransport())
        {
            // get list of CA cert files
            res = cfg.getConfigValInt("NumSSLCACerts", 0, 
                                       1, false);
            // first look for NumSSLCACerts. if found, there is a list with the 
            // exact number of values
            int numSSLCACerts = (Integer) res[1];
            // The list form is used only when NumSSLCACerts is found and positive. A count of zero
            // or less falls through to the single-value SSLCACert lookup.
            if((Boolean)res[0] && numSSLCACerts > 0)
            {
                // The returned array holds the found flag at index 0 followed by the values, so
                // its length minus one is the number of file names copied below.
                res = cfg.getConfigValSet("SSLCACert", numSSLCACerts, 
                                             3, true);
                if(!(Boolean)res[0])
                {
                    throw new Exception(name_ + "SSLCACert not configured");
                }
                else
                {
                    pri.trustedCACertFiles_ = 
                                        new String[res.length - 1];
                    for (int i = 1; i < res.length; i++)
                    {
                        pri.trustedCACertFiles_[i - 1] = (String) res[i];
                    }
                }
            }
            else
            {
                // nope, there is no NumSSLCACerts param. this means there is a 
                // single (string) value
                String val = null;
                res = cfg.getConfigValString("SSLCACert", null, 
                                              1, false);
                if ((Boolean) res[0]) 
                {
                    val = (String) res[1];
                } 
                else 
                {
                    // When the section has no value, the shared quateren/comm/ key is tried, but
                    // only if useIniDefaults_ was requested.
                    String param = "quateren/comm/" + "SSLCACert";

                    if (useIniDefaults_ &&
                        ac.ConfigParamExists(param) ) 
                    {
                        val = ac.GetConfigString(param);
                        if(val.length() > 0)
                        {
                            LibInformant.logOptional(2, 
                                          new Object[]{param, " is '", val, "'"});
                        }
                    }
                }
                // An empty or missing value leaves trustedCACertFiles_ untouched, so no CA list is
                // set.
                if(val != null && val.length() > 0)
                    pri.trustedCACertFiles_ = new String[]{val};
            }

            // one client cert
            res = cfg.getConfigValString("SSLClientCert", null, 
                                         1, false);
            if((Boolean)res[0])
            {
                pri.clientCertFile_ = (String) res[1];
            }
            else
            {
                // try for a global value
                String param = "quateren/comm/" + "SSLClientCert";

                // A global value is stored even when it is empty. The pairing check below treats
                // an empty string the same as null.
                if(useIniDefaults_ && ac.ConfigParamExists(param) )
                {
                    pri.clientCertFile_ = ac.GetConfigString(param);
                    if(pri.clientCertFile_.length() > 0)
                    {
                        LibInformant.logOptional(2, 
                                      new Object[]{param, " is '", 
                                                   pri.clientCertFile_, "'"});
                    }
                }
            }
            // one client key
            res = cfg.getConfigValString("SSLClientKey", null, 
                                          1, false);
            if((Boolean)res[0])
            {
                pri.clientKeyFile_ = (String) res[1];
            }
            else
            {
                // try for a global value
                String param = "quateren/comm/" + "SSLClientKey";

                if(useIniDefaults_ && ac.ConfigParamExists(param) )
                {
                    pri.clientKeyFile_ = ac.GetConfigString(param);
                    if(pri.clientKeyFile_.length() > 0)
                    {
                        LibInformant.logOptional(2, 
                                     new Object[]{param, " is '", 
                                                  pri.clientKeyFile_, "'"});
                    }
                }
            }

            // client cert & key must be set or both unset
            // this also lets us support being a client only
            if((pri.clientCertFile_ == null || pri.clientCertFile_.length() == 0) != 
                                    (pri.clientKeyFile_ == null || pri.clientKeyFile_.length() == 0))
            {
                // The != compares the two "is unset" flags, so it fails when exactly one of the
                // pair is set. For example, a cert set and a key empty gives false != true, which
                // throws, while both empty is allowed and means client-only SSL.
                LibInformant.logOptional(5,
                         "SSLClientCert and SSLClientKey need to be set " +
                         "together for ssl/https connections");
                throw new Exception(name_ + "SSLClientCert and " + name_ + 
                                    "SSLClientKey need to be set together for"+
                                    " ssl/https connections");
            }

            res = cfg.getConfigValString("SSLCertSubject", null, 
                                               1, false);
            if((Boolean)res[0])
            {
                String subj = (String) res[1];
                if(subj.length() > 0)
                {
                    StringBuffer parseError = new StringBuffer();
                    // SSLSubject reports a parse problem by filling parseError rather than by
                    // throwing, so a non-empty buffer afterwards means the subject was rejected.
                    pri.sslCertMatch_ = new SSLSubject(subj, parseError);
                    if(parseError.length() > 0)
                    {
                        LibInformant.logOptional(5,
                                            new Object[]{"SSLCertSubject does " + 
                                            "not have valid format: ", parseError});
                        throw new Exception(name_ + "SSLCertSubject does not have "+
                                            "valid format: " + parseError);
                    }
                }
            }
        } // transport is ssl

        // if transport is https, get a requestURI
        if(pri.httpProtocol())
        {
            // The default "/" means res[1] is filled even when RequestURI is absent.
            res = cfg.getConfigValString("RequestURI", "/", 
                                         3, false);
            pri.requestURI_ = (String) res[1]; // no error possible since dfltVal
        }

        // get ints
        res = cfg.getConfigValInt("SockTimeout", defSockTO_,
                                  3, false);
        pri.sockTimeout_ = (Integer) res[1];
        res = cfg.getConfigValInt("ConnTimeout", defConnTO_,
                                  3, false);
        pri.connTimeout_ = (Integer) res[1];
        res = cfg.getConfigValInt("MinConn", defMinConn_,
                                  3, false);
        int v = (Integer) res[1];
        // Negative counts are clamped to 0.
        pri.minConns_ = (v > 0 ? v : 0);
        res = cfg.getConfigValInt("MaxConn", defMaxConn_,
                                  3, false);
        v = (Integer) res[1];
        pri.maxConns_ = (v > 0 ? v : 0);

        // sanity check max > min
        if(pri.minConns_ > pri.maxConns_)
        {
            // For example, MinConn 5 with MaxConn 2 is logged and raises MaxConn to 5, so the
            // maximum is never below the minimum.
            LibInformant.logOptional(3, new Object[]
                                 {"MaxConn '" + pri.maxConns_,
                                  "' less than MinConn '" + pri.minConns_,
                                  "', increasing MaxConn to equal MinConn"});
            pri.maxConns_ = pri.minConns_;
        }

        // add the primary endpoint(s) to the server list
        replicateForDNS(pri);

        // read each candidates for Bkup1, Bkup2, ... values
        for(int i = 1; ; i++)
        {
            // With name "Svc", the first backup is "SvcBkup1". The loop has no upper bound and
            // ends only through a return or an exception.
            String bkupName = name_ + "Bkup" + i;

            ConnectConfig c = new ConnectConfig(bkupName);

            // HostName - required
            int chan = 0;
            // Backup lookups take the index and no default value, so a missing key simply reports
            // not found.
            res = cfg.getBkupConfigValString(i, "HostName");
            boolean gotHost = (Boolean) res[0];
            if(gotHost)
            {
                c.configuredHost_ = (String) res[1];
            }

            // Transport - required
            res = cfg.getBkupConfigValString(i, "Transport");
            boolean gotTransport = (Boolean) res[0];
            if(gotTransport)
            {
                c.transport_ = (String) res[1];
            }

            // Port used if set, else Channel
            res = cfg.getBkupConfigValInt(i, "Port");
            boolean gotPort = (Boolean) res[0];
            boolean gotChannel = false;
            if (gotPort) 
            {
                c.port_ = (Integer) res[1];
            }
            else    // now try for Channel
            {
                res = cfg.getBkupConfigValInt(i, "Channel");
                gotChannel = (Boolean) res[0];
                if(gotChannel)
                    chan = (Integer) res[1];
            }

            // if missing any required, stop
            if(!gotHost || !gotTransport || 
                    !(gotPort || (gotChannel)) ||
                    (gotChannel && !convertChannelToPort(ac, c, chan)))
            {
                // The return ends readConfigs itself, so backups numbered after the first gap or
                // failure are never read. Because of short-circuit evaluation,
                // convertChannelToPort runs only when host, transport and a channel were all
                // found, and it sets c.port_.
                return;
            }

            // if transport is SSL, get values of the CA cert chain, client
            // cert & client keys, and match string
            if(c.sslTransport())
            {
                // get list of CA cert files
                res = cfg.getBkupConfigValInt(i, "NumSSLCACerts");
                int numSSLCACerts = (Integer) res[1];
                if((Boolean)res[0] && numSSLCACerts > 0)
                {
                    res = cfg.getBkupConfigValSet(i, "SSLCACert", numSSLCACerts);
                    if(!(Boolean)res[0])
                    {
                        // A declared CA count whose list cannot be read silently stops backup
                        // processing rather than throwing.
                        return;
                    }
                    else
                    {
                        c.trustedCACertFiles_ = 
                                        new String[res.length - 1];
                        for (int j = 1; j < res.length; j++)
                        {
                            c.trustedCACertFiles_[j - 1] = (String) res[j];
                        }
                    }
                }
                else
                {
                // nope, there is no NumSSLCACerts param. this means there is a
                // single (string) value
                    String val = null;
                    res = cfg.getBkupConfigValString(i, "SSLCACert");
                    if ((Boolean) res[0]) {
                        val = (String) res[1];
                    }
                    if(val != null && val.length() > 0)
                    {
                        c.trustedCACertFiles_ = new String[]{val};
                    }
                    else
                    {
                        // A backup without its own CA file shares the primary's array reference.
                        // That array may be unset if the primary had none.
                        c.trustedCACertFiles_ = pri.trustedCACertFiles_;
                        LibInformant.logOptional(2, new Object[]
                            {"SSLCACert value set for primary server used for ",
                             name_, "Bkup" + i, ", value is '",
                             c.trustedCACertFile(0), "'"});
                    }
                }

                // one client cert
                res = cfg.getBkupConfigValString(i, "SSLClientCert");
                if((Boolean)res[0])
                {
                    c.clientCertFile_ = (String) res[1];
                }
                else
                {
                    // try for a global value
                    String param = "quateren/comm/" + "SSLClientCert";

                    // The backup falls back to the shared quateren/comm/ value, not to the
                    // primary's per-section value, and only when useIniDefaults_ is set.
                    if(useIniDefaults_ && ac.ConfigParamExists(param) )
                    {
                        c.clientCertFile_ = ac.GetConfigString(param);
                        if(c.clientCertFile_.length() > 0)
                        {
                            LibInformant.logOptional(2, new Object[]
                                             {param, " is '", 
                                              c.clientCertFile_, "'"});
                        }
                    }
                }
                // one client key
                res = cfg.getBkupConfigValString(i, "SSLClientKey");
                if((Boolean)res[0])
                {
                    c.clientKeyFile_ = (String) res[1];
                }
                else
                {
                    // try for a global value
                    String param = "quateren/comm/" + "SSLClientKey";

                    if(useIniDefaults_ && ac.ConfigParamExists(param) )
                    {
                        c.clientKeyFile_ = ac.GetConfigString(param);
                        if(c.clientKeyFile_.length() > 0)
                        {
                            LibInformant.logOptional(2, new Object[]
                                             {param, " is '", 
                                              c.clientKeyFile_, "'"});
                        }
                    }
                }

                // client cert & key must be set or both unset.
                // this also lets us support being a client only
                if((c.clientCertFile_ == null || c.clientCertFile_.length() == 0) !=
                    (c.clientKeyFile_ == null || c.clientKeyFile_.length() == 0))
                {
                    LibInformant.logOptional(3, new Object[]
                         {"SSLClientCert and SSLClientKey need to be set " + 
                          "together for ssl/https connection " + 
                          "Bkup" + i});
                    // Unlike the primary, a cert/key mismatch here only logs and stops reading
                    // further backups, without throwing.
                    return;
                }

                res = cfg.getBkupConfigValString(i, "SSLCertSubject");
                if((Boolean)res[0])
                {
                    String subj = (String) res[1];
                    if(subj.length() > 0)
                    {
                        StringBuffer parseError = new StringBuffer();
                        c.sslCertMatch_ = new SSLSubject(subj, parseError);
                        if(parseError.length() > 0)
                        {
                            LibInformant.logOptional(3,
                                    new Object[]{"SSLCertSubject for Bkup" + i,
                                                 " does not have valid format: ", 
                                                 parseError});
                            // A malformed subject is treated more strictly than other backup
                            // errors: it throws, aborting readConfigs.
                            throw new Exception(name_ + 
                                    "SSLCertSubject for Bkup" + i + 
                                    " does not have valid format: " + 
                                    parseError);
                        }
                    }
                }
            } // transport is ssl

            // if transport is https, get a requestURI
            if(c.httpProtocol())
            {
                res = cfg.getBkupConfigValString(i, "RequestURI");
                c.requestURI_ = (String) res[1];
                // No default is passed for backups, so an empty RequestURI is replaced with "/"
                // here.
                if(c.requestURI_.length() == 0)
                    c.requestURI_ = "/";
            }

            // get ints, timeouts default from primary
            res = cfg.getBkupConfigValInt(i, "SockTimeout");
            c.sockTimeout_ = (Integer) res[1];
            // Timeouts missing from a backup inherit the primary's resolved values. MinConn and
            // MaxConn below have no such fallback and use the lookup's value as returned.
            if(!(Boolean)res[0]) c.sockTimeout_ = pri.sockTimeout_;

            res = cfg.getBkupConfigValInt(i, "ConnTimeout");
            c.connTimeout_ = (Integer) res[1];
            if(!(Boolean)res[0]) c.connTimeout_ = pri.connTimeout_;

            res = cfg.getBkupConfigValInt(i, "MinConn");
            v = (Integer) res[1];
            c.minConns_ = (v > 0 ? v : 0);

            res = cfg.getBkupConfigValInt(i, "MaxConn");
            v = (Integer) res[1];
            c.maxConns_ = (v > 0 ? v : 0);

            // sanity check max > min
            if(c.minConns_ > c.maxConns_)
            {
                LibInformant.logOptional(3, new Object[]
                                 {"MaxConn '" + c.maxConns_,
                                  "' less than MinConn '" + c.minConns_,
                                  "', increasing MaxConn to equal MinConn"});
                c.maxConns_ = c.minConns_;
            }

            // add the backup endpoint(s) to the server list
            replicateForDNS(c);
        }
    }

    /**
     * This goes through DNS expansion, so one call can add several entries, one per resolved
     * address.
     */
    public void addServerToList(ConnectConfig server)
    {
        // add this server to list of servers
        replicateForDNS(server);
    }

    /**
     * LinkedList.remove(Object) removes only the first entry that compares equal and reports
     * whether one was found.
     */
    public boolean removeServerFromList(ConnectConfig server)
    {
        return servers_.remove(server);
    }

    public ConnectConfig[] servers()
    {
        // Callers receive null, not an empty array, when no servers were added.
        if (servers_.size() < 1)
            return null;

        ConnectConfig[] out = new ConnectConfig[servers_.size()];
        // The sized array is filled in list order: primary entries first, then backups in index
        // order.
        out = (ConnectConfig[]) servers_.toArray(out);
        return out;
    }

    public void logAllServiceConfigs()
    {
        // Skipping the walk entirely avoids building a description for each server when logging is
        // off.
        if (!LibInformant.loggingOn())
            return;
        ListIterator it = servers_.listIterator();
        while (it.hasNext()) {
            ConnectConfig c = (ConnectConfig) it.next();
            LibInformant.logOptional(1, c.connDesc());
        }
    }

    /**
     * The port is the transport's base port plus the channel, e.g. TCPBasePort 9000 and channel 3
     * give 9003. The base is read from quateren/comm/ whether or not useIniDefaults_ is set, and a
     * missing base or one below 1 fails. For a transport that is neither SSL nor TCP, no base is
     * read, the port equals the channel and the result is true.
     */
    public boolean convertChannelToPort(QuaterenConfig ac, ConnectConfig c, int chan)
    {
        int base_port = 0;
        String tp_type = null;    // the transport type

        if (c.sslTransport())
            tp_type = "SSL";
        else if (c.tcpTransport())
            tp_type = "TCP";

        if(tp_type != null)
        {
            StringBuffer conf_str = new StringBuffer();
            // With transport TCP, this builds the key "quateren/comm/TCPBasePort".
            conf_str.append("quateren/comm/").append(tp_type).append("BasePort");
            if (ac.ConfigParamExists(conf_str.toString()))
                base_port = ac.GetConfigInt(conf_str.toString());

            // base_port stays 0 when the key is absent, so a missing key and a configured value
            // below 1 fail the same way.
            if (base_port < 1) 
            {
                LibInformant.logOptional(5, 
                                         new Object[]{conf_str, " is required when "
                                                      + "specifying a channel"});
                return false;
            }
        }
        c.port_ = base_port + chan;
        return true;
    }

    /**
     * Cloning matters because replicateForDNS reuses and mutates one ConnectConfig for every
     * resolved address. Without the copy, all entries would share the last address.
     */
    public void addServer(ConnectConfig c, String logContext)
    {
        // clone, add to list, log
        ConnectConfig copy = (ConnectConfig) c.clone();
        // When clone returns null, nothing is added and nothing is logged.
        if(copy != null)
        {
            servers_.add(copy);
            // An empty context suppresses this log. That is what happens when logging is off,
            // because replicateForDNS then leaves its message buffer empty.
            if((logContext != null) && (logContext.length() > 0))
                LibInformant.logOptional(1 ,
                            new Object[]{"Connection info for ", name_, " ",
                                          logContext, " is complete"});
        }
    }

    // one ConnectConfig for each endpoint named,
    //   possibly multiple endpoints for high-network-availability config
    protected void replicateForDNS(ConnectConfig c)
    {
        InetAddress[] ipList = null;
        int j = 0;
        // Resolution is attempted only when expandDNS_ is set. Any Throwable from the lookup
        // leaves ipList null, which selects the unresolved branch below.
        if(expandDNS_)
        {
            try
            {
                ipList = InetAddress.getAllByName(c.configuredHost_);
            }
            catch(Throwable ex)
            {
                // ignore; use host as provided
            }
        }
        StringBuffer msg = new StringBuffer();
        if((ipList != null) && (ipList.length > 0))
        {
            // add one entry per resolved address
            for(j = 0; j < ipList.length; j++)
            {
                // For a host resolving to two addresses, c is updated and cloned twice, giving two
                // entries that differ in resolvedIPAddr_. Afterwards the caller's c holds the last
                // address.
                c.resolvedIPAddr_ = ipList[j].getHostAddress();

                if(LibInformant.loggingOn())
                {
                    // The buffer is shared across iterations, so it must be cleared before each
                    // address's message is built.
                    msg.setLength(0); // reset
                    if(!c.resolvedIPAddr_.equals(c.configuredHost_))
                        msg.append("host '").append(c.configuredHost_).
                            append("' resolved to '").append(c.resolvedIPAddr_).append("'");
                    else
                        msg.append("host '").append(c.configuredHost_).append("'");
                }
                addServer(c, msg.toString());
            }
        }
        else   // not resolved; connect using the hostname as given
        {
            // The configured host string is copied into resolvedIPAddr_, so later connects use the
            // name as given and leave resolution to connect time.
            c.resolvedIPAddr_ = c.configuredHost_;
            if(LibInformant.loggingOn())
            {
                LibInformant.logOptional(3,
                   new Object[]{"host '", c.resolvedIPAddr_, "' was not resolved" +
                                " by DNS; will ", "attempt connections using hostname" + 
                                " as it is"});

                msg.append("unresolved host '").append(c.resolvedIPAddr_).append("'");
            }
            addServer(c, msg.toString());
        }
    }

    /**
     * Set from readConfigs arguments and used as lookup defaults for the primary.
     */
    private int defConnTO_;
    private int defSockTO_;
    private int defMaxConn_;
    private int defMinConn_;
    /**
     * Holds ConnectConfig clones in insertion order. servers() reads it and removeServerFromList
     * changes it.
     */
    private LinkedList servers_ = new LinkedList();
    /**
     * Always ends in "/" once readConfigs has passed its checks.
     */
    private String cfgSection_;
    private String name_;
    private boolean expandDNS_;

    /**
     * Set by readConfigs. When true, missing SSL CA, cert and key values fall back to the shared
     * quateren/comm/ keys. The base-port lookup in convertChannelToPort ignores it.
     */
    private boolean useIniDefaults_ = false;
}
