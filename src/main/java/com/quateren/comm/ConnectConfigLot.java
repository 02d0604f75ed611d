package com.quateren.comm;

import com.quateren.util.QuaterenConfig;
import com.quateren.util.ConfigReadUtil;
import com.quateren.util.LibInformant;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 A class to hold configuration information for a service.  This includes
 primary and backup servers (for failover), transports, ports, SSL
 settings, timeouts and pool sizes.
 Objects of this class can read an QuaterenConfig object or directly
 accept servers to add to the list.
 */

public class ConnectConfigLot {

    /**
     * name is used as the prefix of every parameter name and error message, e.g. "ServiceHost"
     * gives "ServiceHostHostName". expandDNS decides whether replicateForDNS looks up all
     * addresses of each host.
     */
    public ConnectConfigLot (String name, boolean expandDNS) {
      name_ = name;
      expandDNS_ = expandDNS;
    }

    /** Read configuration data for our client service from the
        configuration data store.  This can throw for any number of basic
        configuration errors.
        So that we can find config parameters, callers should provide this class
        with the name of the relative config section that holds the params
        of interest.  E.g., "/quateren/engine/toolkit/".
        If useCommIniDefaults is true, then elements in section quateren/comm
        also can be used for the SSL certificate and key values.
        Reading of backup servers stops at the first backup whose
        configuration is incomplete.
        @param cfgSection is the relative section to look for config parameters
        @param defConnTO,defSockTO,defMaxConn,defMinConn - values to use if
               specific values are needed but not provided by config file
        @param useCommIniDefaults - use "quateren/comm" if specific section
             does not have parameter value.  */
    public void readConfigs
         (String cfgSection, int defConnTO, int defSockTO,
          int defMaxConn, int defMinConn, boolean useCommIniDefaults)
      throws Exception {

      QuaterenConfig ac = new QuaterenConfig();
      cfgSection_ = cfgSection;
      defConnTO_ = defConnTO;
      defSockTO_ = defSockTO;
      defMaxConn_ = defMaxConn;
      defMinConn_ = defMinConn;
      useIniDefaults_ = useCommIniDefaults;

      // The fields above are assigned before this check, so they hold the rejected values after
      // the throw. A null cfgSection throws NullPointerException here.
      if (cfgSection.length() == 0){
        throw  new Exception
              ("readConfigs requires non-empty cfgSection arg");
      }
      // force a slash at end of section name
      if (cfgSection_.charAt(cfgSection_.length() - 1) != '/'){
        // For example, "/quateren/engine/toolkit" becomes "/quateren/engine/toolkit/" before it is
        // handed to ConfigReadUtil.
        cfgSection_ = cfgSection_ + "/";
      }

      ConnectConfig pri = new ConnectConfig(name_);

      String param;
      Object[] res;

      ConfigReadUtil cfg = new ConfigReadUtil(ac, cfgSection_, name_);

      // host name of the current client service

      //@ node-name ServiceHost core config:
      //@ - string:The host name for the primary server
      res = cfg.getConfigValString("HostName", null,
                                   3, true);
      // In every result array, res[0] is the found flag and res[1] the value. The message joins
      // name_ and the parameter directly, e.g. "ServiceHostHostName not configured".
      if (!(Boolean)res[0]){throw new Exception(name_ + "HostName not configured");}
      pri.configuredHost_ = (String)res[1];

      res = cfg.getConfigValString("Transport", null,
                                   3, true);
      if (!(Boolean)res[0]){throw new Exception(name_ + "Transport not configured");}
      pri.transport_ = (String)res[1];


      // read port information - either port or channel - then slightly
      // different resolution per type of transport
      res = cfg.getConfigValInt("Port", 0, 1, false);
      // Port takes precedence over Channel. Channel is only read, and only required, when Port is
      // absent.
      if ((Boolean)res[0]){
        pri.port_ = (Integer)res[1];
      }
      else
      {
        // no port value, look for a channel value
        res = cfg.getConfigValInt("Channel", 0, 3, true);
        if (!(Boolean)res[0]){throw new Exception
            (name_ + "Port and " + name_ + "Channel not configured");}
        int chan = (Integer)res[1];
        // Negative channels are rejected. Zero is accepted and still goes through base-port
        // conversion.
        if (chan < 0) {
          LibInformant.logOptional(5,
                                "Channel must be >= 0");
          throw new Exception
                    (name_ + "Channel  must be >= 0");
        }

        // For SSL and TCP transports the port is that transport's base port plus the channel, e.g.
        // SSLBasePort 9000 and channel 3 give 9003.
        if (!convertChannelToPort(ac, pri, chan)) {
          throw new Exception
                ("Port number cannot be derived from " + name_ + "Channel");
        }
      }

      if (pri.sslTransport())
      {
        // SSL/TLS from now on

        //@ node-name NumSSLCACerts ServiceHost - int:The number of
        //@ root Certification Authority files for the remote server.
        //@ Used when specifying more than one file name with SSLCACert[]
        //@ values.  If present and greater than zero, this overrides
        //@ use of a single SSLCACert value.
        res = cfg.getConfigValInt("NumSSLCACerts", 0,
                                   1, false);
        int numSSLCACerts =
                (Integer)res[1];
        // The count is only used when it was found and is positive. Otherwise the single SSLCACert
        // value is used instead.
        if ((Boolean)res[0] && numSSLCACerts > 0){
          //@ node-name SSLCACert[] ServiceHost - string:
          //@ The root Certification Authority files used to check
          //@ the server for SSL/TLS communication.  Use SSLCACert[]
          //@ and NumSSLCACerts to set multiple files.
          res = cfg.getConfigValSet("SSLCACert", numSSLCACerts,
                                   3, true);
          if (!(Boolean)res[0]){
            throw new Exception
                  (name_ + "SSLCACert not configured");
          }
          // res[0] is the flag and the rest are file names, so NumSSLCACerts 2 gives a 3-element
          // res and a 2-element array.
          pri.trustedCACertFiles_ = new String[res.length - 1];
          for (int i = 1; i < res.length; ++i){
             pri.trustedCACertFiles_[i-1] = (String)res[i];
        }
      }
      else
      {
        // look for a single endpoint SSLCACert value
        String val = null;
        //@ node-name SSLCACert ServiceHost - string:The root
        //@ Certification Authority file for the remote server.
        res = cfg.getConfigValString("SSLCACert", null,
                                   1, false);
        if ((Boolean)res[0])
        {
          val = (String)res[1];
        }
        else
        {
          //@ node-name SSLCACert *shared* - string:Copy of core
          //@ config value SSLCACert - used if server-specific value is
          //@ not provided.  This allows use of one CA for all servers.
          param = "quateren/comm/SSLCACert";
          // The shared quateren/comm value is consulted only when the caller allowed it and the
          // parameter exists. Otherwise val stays null and no CA file is set.
          if (useIniDefaults_ && ac.ConfigParamExists(param))
          {
            // get from quateren/comm
            val = ac.GetConfigString(param);
            if (val.length() > 0)
            {
              // report where this value came from
              LibInformant.logOptional(2,
                                new Object[] {param, " is '", val, "'"});
            }
          }
        }
        // An empty string counts as not set, so trustedCACertFiles_ is left as it was.
        if (val != null && val.length() > 0){
          pri.trustedCACertFiles_ = new String[] {val};
        }
      }

      res = cfg.getConfigValString("SSLClientCert", null,
                                   1, false);
      if ((Boolean)res[0]){pri.clientCertFile_ = (String)res[1];}
      else{
        //@ node-name SSLClientCert *shared*- string:Copy of core
        //@ config value SSLClientCert - used if server-specific value is
        //@ not provided.  This allows use of one cert for all servers.
        param = "quateren/comm/SSLClientCert";
        if (useIniDefaults_ && ac.ConfigParamExists(param))
        {
          pri.clientCertFile_ = ac.GetConfigString(param);
          if (pri.clientCertFile_.length() > 0)
          {
            // report where this value came from
            LibInformant.logOptional(2,
                                new Object[] {param, " is '",
                                              pri.clientCertFile_, "'"});
          }
        }
      }
      res = cfg.getConfigValString("SSLClientKey", null,
                                   1, false);
      if ((Boolean)res[0]){pri.clientKeyFile_ = (String)res[1];}
      else{
        //@ node-name SSLClientKey *shared*- string:Copy of core
        //@ config value SSLClientKey - used if server-specific value is
        //@ not provided.  This allows use of one key for all servers.
        param = "quateren/comm/SSLClientKey";
        if (useIniDefaults_ && ac.ConfigParamExists(param))
        {
          pri.clientKeyFile_ = ac.GetConfigString(param);
          if (pri.clientKeyFile_.length() > 0)
          {
            // report where this value came from
            LibInformant.logOptional(2,
                                new Object[] {param, " is '",
                                              pri.clientKeyFile_, "'"});
          }
        }
      }
      // Cert and key must be both set or both empty. Exactly one set is a configuration error for
      // the primary.
      if ((pri.clientCertFile_.length() == 0) !=
          (pri.clientKeyFile_.length() == 0)){
        LibInformant.logOptional(5,
                        "SSLClientCert and SSLClientKey need to be set together for ssl/https connections");
        throw new Exception(name_ + "SSLClientCert and " + name_ +
                            "SSLClientKey need to be set together for ssl/https connections");
      }

      res = cfg.getConfigValString("SSLCertSubject", null,
                                   1, false);
      if ((Boolean)res[0]){
        //@ node-name SSLCertSubject ServiceHost - string:
        //@ Forces a match between this configured value and
        //@ the subject value in the server SSL certificate.
        String subj = (String)res[1];
        if (subj.length() > 0){
          StringBuffer parseError = new StringBuffer();
          // SSLSubject reports format problems through parseError rather than by throwing, so a
          // non-empty buffer means the subject is invalid. An empty subject skips matching
          // entirely.
          pri.sslCertMatch_ = new SSLSubject(subj, parseError);
          if (parseError.length() > 0)
          {
            LibInformant.logOptional(5, new Object[] {
            "SSLCertSubject does not have valid format: ", parseError
            });
            throw new Exception(name_ + "SSLCertSubject does not have valid format: " + parseError);
          }
        }
      }
      } /* SSL transport, read SSL config */

      if (pri.httpProtocol()){
        //@ node-name RequestURI ServiceHost - string:This is the URI
        //@ value sent in the HTTP request.  If not provided, a slash
        //@ ("/") is used instead.
        res = cfg.getConfigValString("RequestURI", "/", 3, false);
        pri.requestURI_ = (String)res[1];
      }

      //@ node-name SockTimeout* ServiceHost - int:Timeout for
      //@ socket I/O.  Default is the caller-provided value.
      res = cfg.getConfigValInt("SockTimeout", defSockTO_,
                                3, false);
      pri.sockTimeout_ = (Integer)res[1];

      //@ node-name ConnTimeout* ServiceHost - int:Timeout used when
      //@ creating a new connection.  Default is the caller-provided value.
      res = cfg.getConfigValInt("ConnTimeout", defConnTO_,
                                3, false);
      pri.connTimeout_ = (Integer)res[1];

      //@ node-name MinConn* ServiceHost - int:The minimum number of TCP
      //@ connections that should be in a connection pool at any time.
      //@ Negative values are treated as 0.
      res = cfg.getConfigValInt("MinConn", defMinConn_, 3, false);
      int v = (Integer)res[1];
      // Negative pool sizes are clamped, e.g. MinConn -2 becomes 0.
      pri.minConns_ = v > 0 ? v : 0;
      //@ node-name MaxConn* ServiceHost - int:The maximum number of TCP
      //@ connections that should be allowed in a connection pool.
      //@ Negative values are treated as 0.
      res = cfg.getConfigValInt("MaxConn", defMaxConn_, 3, false);
      v = (Integer)res[1];
      pri.maxConns_ = v > 0 ? v : 0;

      // some numeric coercion
      if (pri.minConns_ > pri.maxConns_)
      {
        LibInformant.logOptional(3, new Object[]
        {"MaxConn '" + pri.maxConns_, "' less than MinConn '" + pri.minConns_,
        "', increasing MaxConn to equal MinConn"});
        pri.maxConns_ = pri.minConns_;
      }

      // we have primary server info, add to list
      replicateForDNS (pri);

      // now read all backup info
      for (int i = 1;; ++i)
      {
        // set up a server and use it to get backup values
        String bkupName = name_ + "Bkup" + i;
        ConnectConfig c = new ConnectConfig(bkupName);
        // chan stays 0 when a Port is given, and the conversion below is then skipped.
        int chan = 0;

        // host, transport and port or channel are required
        // and must come directly from the backup section
        res = cfg.getBkupConfigValString(i, "HostName");
        boolean gotHost = (Boolean) res[0];
        if (gotHost)
        {
          //@ node-name ServiceHostBkup<n> - string:The host name for
          //@ backup server <n>, numbered sequentially from 1.  Thus,
          //@ "ServiceHostBkup1" is the first backup host for role
          //@ "ServiceHost".
          c.configuredHost_ = (String)res[1];
        }

        res = cfg.getBkupConfigValString(i, "Transport");
        boolean gotTransport = (Boolean)res[0];
        if (gotTransport){c.transport_ = (String)res[1];}

        res = cfg.getBkupConfigValInt(i, "Port");
        boolean gotPort = (Boolean)res[0];
        boolean gotChannel = false;
        if (gotPort) {c.port_ = (Integer)res[1];}
        else {
          res = cfg.getBkupConfigValInt(i, "Channel");
          gotChannel = (Boolean)res[0];
          if (gotChannel) {chan = (Integer)res[1];}
        }
        if (!gotHost || !gotTransport ||
            (!gotPort && !gotChannel))
        {
          break;
        }

        // a channel must resolve to a port
        if (gotPort || convertChannelToPort(ac, c, chan))
        {
          /* got info for a good backup server
             Note: don't add now - need to finish configuring */

          if (c.sslTransport())
          {
            // look for available certificate parameters

            res = cfg.getBkupConfigValInt(i, "NumSSLCACerts");
            int numSSLCACerts = (Integer)res[1];
            if ((Boolean)res[0] && numSSLCACerts > 0)
            {
              res = cfg.getBkupConfigValSet(i, "SSLCACert",
                                            numSSLCACerts);
              if (!(Boolean)res[0])
              {
                // An incomplete backup CA list stops backup reading quietly, whereas the same
                // problem on the primary throws.
                break;
              }
              c.trustedCACertFiles_ = new String[res.length - 1];
              for (int j = 1; j < res.length; ++j)
              {
                c.trustedCACertFiles_[j-1] = (String)res[j];
              }
            }/* use backup list of file names */
            else
            {
              String val = null;
              res = cfg.getBkupConfigValString(i, "SSLCACert");
              if ((Boolean)res[0])
              {
                val = (String)res[1];
              }
              if (val != null && val.length() > 0)
              {
                c.trustedCACertFiles_ = new String[] {val};
              }
              else
              {
                /* no backup-specific SSLCACert, use primary */
                c.trustedCACertFiles_ = pri.trustedCACertFiles_;

                LibInformant.logOptional(2, new Object[]
                {"SSLCACert value set for primary server used for ",
                 name_, "Bkup" + i, ", value is '", c.trustedCACertFile(0), "'"
                });
              }/* no backup-specific CA, use primary */
            }/* use backup CA file value */

            res = cfg.getBkupConfigValString(i, "SSLClientCert");
            if ((Boolean)res[0]){c.clientCertFile_ = (String)res[1];}
            else
            {
              param = "quateren/comm/SSLClientCert";
              // A backup without its own client cert falls back to quateren/comm, not to the
              // primary's value.
              if (useIniDefaults_ && ac.ConfigParamExists(param))
              {
                c.clientCertFile_ = ac.GetConfigString(param);
                if (c.clientCertFile_.length() > 0)
                {
                  // report where this value came from
                  LibInformant.logOptional(2,
                                    new Object[] {param, " is '",
                                                  c.clientCertFile_, "'"});
                }
              }
            }
            res = cfg.getBkupConfigValString(i, "SSLClientKey");
            if ((Boolean)res[0]){c.clientKeyFile_ = (String)res[1];}
            else
            {
              param = "quateren/comm/SSLClientKey";
              if (useIniDefaults_ && ac.ConfigParamExists(param))
              {
                c.clientKeyFile_ = ac.GetConfigString(param);
                if (c.clientKeyFile_.length() > 0)
                {
                  // report where this value came from
                  LibInformant.logOptional(2,
                                    new Object[] {param, " is '",
                                                  c.clientKeyFile_, "'"});
                }
              }
            }
            // A cert/key mismatch on a backup only logs and stops reading backups, unlike the
            // primary, which throws.
            if ((c.clientCertFile_.length() == 0) !=
                (c.clientKeyFile_.length() == 0))
            {
              LibInformant.logOptional(3, new Object[]
              {"SSLClientCert and SSLClientKey need to be set together for ssl/https connection " +
               "Bkup" + i
              });
              break;
            }

            // check for cert subject
            res = cfg.getBkupConfigValString(i, "SSLCertSubject");
            if ((Boolean)res[0])
            {
              String subj = (String)res[1];
              if (subj.length() > 0)
              {
                StringBuffer parseError = new StringBuffer();
                c.sslCertMatch_ = new SSLSubject(subj, parseError);
                if (parseError.length() > 0)
                {
                  LibInformant.logOptional(3, new Object[] {
                  "SSLCertSubject for Bkup" + i, " does not have valid format: ", parseError
                  });
                  // An invalid subject is the only backup problem that throws instead of ending
                  // the loop.
                  throw new Exception
                    (name_ + "SSLCertSubject for Bkup" + i + " does not have valid format: " + parseError);
                }
              }
            }
          }/* SSL transport, read SSL config */

          if (c.httpProtocol())
          {
            // check for a Request URI value, use slash if none
            res = cfg.getBkupConfigValString(i, "RequestURI");
            c.requestURI_ = (String)res[1];
            // An empty RequestURI on a backup is replaced with "/", matching the primary's
            // default.
            if (c.requestURI_.length() == 0)
            {
              c.requestURI_ = "/";
            }
          }

          // last but not least, read timeouts and pool sizes
          // timeouts fall back to primary values

          res = cfg.getBkupConfigValInt(i, "SockTimeout");
          c.sockTimeout_ = (Integer)res[1];
          // Timeouts fall back to the primary's values, not to the caller's defaults. Pool sizes
          // below have no fallback beyond clamping to 0.
          if (!(Boolean)res[0])
          {
            c.sockTimeout_ = pri.sockTimeout_;
          }

          res = cfg.getBkupConfigValInt(i, "ConnTimeout");
          c.connTimeout_ = (Integer)res[1];
          if (!(Boolean)res[0])
          {
            c.connTimeout_ = pri.connTimeout_;
          }

          res = cfg.getBkupConfigValInt(i, "MinConn");
          v = (Integer)res[1];
          c.minConns_ = v > 0 ? v : 0;

          res = cfg.getBkupConfigValInt(i, "MaxConn");
          v = (Integer)res[1];
          c.maxConns_ = v > 0 ? v : 0;

          // some numeric coercion
          if (c.minConns_ > c.maxConns_)
          {
            LibInformant.logOptional(3, new Object[]
            {"MaxConn '" + c.maxConns_, "' less than MinConn '" + c.minConns_,
             "', increasing MaxConn to equal MinConn"
            });
            c.maxConns_ = c.minConns_;
          }

          // finally, if host name is a DNS name, expand to get IPs
          // may end up adding one or more servers here
          replicateForDNS (c);

        }/* got backup info and resolved channel to port */
        else
        {
          /* failed to get backup info, just stop looking for them */
          break;
        } /* not enough info to create backup cfg */
      } /* while backup i info */
    } /* readConfigs() */

  /**
   Add a server for connection at the end of the server list.  This
   doesn't compare resolved addresses with previously added servers.
   @param server is the configuration for the server being added; it is
   replicated once per resolved address if DNS expansion is on.
   */
   public void addServerToList (ConnectConfig server) {
     // One call can add several entries, one per resolved address, and duplicates are not
     // filtered.
     replicateForDNS (server);
   }

  /**
   Remove a server from the set of available servers, provided that
   it is indeed known.
   */
   public boolean removeServerFromList (ConnectConfig server)
   {
     // Stored entries are clones made in addServer, so the argument matches only if
     // ConnectConfig's equals accepts such a clone. Returns false when nothing matched.
     return  servers_.remove(server);
   }

   /** Return a new array holding our current connection info, as a
       "snapshot" of the server list.
       @return null if no servers are available, a new array if some are
    */
   public ConnectConfig[] servers()
   {
     // Callers get null, not an empty array, when the list is empty.
     if (servers_.size() < 1)
     {
       return  null;
     }
     ConnectConfig[] out = new ConnectConfig[servers_.size()];
     // The array is sized exactly, so toArray fills and returns it. The ConnectConfig elements are
     // shared with the list.
     out = (ConnectConfig[]) ( ConnectConfig[] ) servers_.toArray(out);
     return  out;
   }

    /**
       log information for all connections
       optional info logging is used, so this does work only if
       logging is on.
     */
    public void logAllServiceConfigs()
    {
      // Returning early avoids building connection descriptions that would not be logged.
      if (!LibInformant.loggingOn())
      {
        return;
      }
      ListIterator it = servers_.listIterator();
      while (it.hasNext()){
        ConnectConfig c = (ConnectConfig)it.next();
        LibInformant.logOptional(1, c.connDesc());
      }
    }
    /** Given a channel number (traditionally set to zero or greater), derive
        a port number.
        @param ac is the pre-created Quateren configuration file reader
        @param c is the ConnectConfig object reference to use for transport
              information
        @param chan is the channel value to use for this configuration
        @return true if a port can be resolved for c.
    */
    public boolean convertChannelToPort (QuaterenConfig ac, ConnectConfig c, int chan)
    {
      // For transports that are neither SSL nor TCP, base_port stays 0 and the port equals the
      // channel.
      int base_port = 0;
      String tp_type = null;
      if (c.sslTransport()){tp_type = "SSL";}
      else if (c.tcpTransport()){tp_type = "TCP";}

      if (tp_type != null)
      {
        StringBuffer conf_str = new StringBuffer();
        // This builds "quateren/comm/SSLBasePort" or "quateren/comm/TCPBasePort".
        conf_str.append("quateren/comm/").append(tp_type).append("BasePort");
        if (ac.ConfigParamExists(conf_str.toString()))
        {
          base_port = ac.GetConfigInt(conf_str.toString());
        }
        // A missing or non-positive base port fails conversion. For example, TCPBasePort 7000 with
        // channel 2 gives 7002.
        if (base_port < 1)
        {
          LibInformant.logOptional(5, new Object[]
          { conf_str , " is required when specifying a channel"});
          return false;
        } /* no port found to resolve */
      }/* transport has a base port value */
      c.port_ = base_port + chan;
      return true;
    } /* convert channel to port */

    public void addServer(ConnectConfig c, String logContext)
    {
      // replicateForDNS reuses one object for each address, so each entry must be a separate
      // clone. A null clone adds nothing.
      ConnectConfig copy = (ConnectConfig)c.clone();
      if (copy != null)
      {
        servers_.add(copy);
        if (logContext != null && logContext.length() > 0)
        {
          LibInformant.logOptional(1, new Object[]
          {"Connection info for ", name_, " ", logContext, " is complete"});
        }
      }
    }

    /** Replicate a server with the same connection info but multiple
        addresses if server is an address with more than one instance.
        Transports, ports, etc are the same in this case.
        @param c the config to add, unless it's a DNS name with multiple values.
        If there are multiple values, replicate for each IP. */
    protected void replicateForDNS (ConnectConfig c)
    {
      InetAddress[] ipList = null;
      int j = 0;
      if (expandDNS_)
      {
        // Any Throwable from the lookup leaves ipList null, and the host is then added unresolved.
        try{ ipList = InetAddress.getAllByName(c.configuredHost_); }
        catch (Throwable ex)
        {
          /* DNS failure is not a problem in of itself */
        }
      }
      StringBuffer msg = new StringBuffer();
      if (ipList != null && ipList.length > 0)
      {
        for (j = 0; j < ipList.length; ++j)
        {
          // The same c is overwritten for each address and cloned in addServer, e.g. two addresses
          // give two entries differing only in resolvedIPAddr_.
          c.resolvedIPAddr_ = ipList[j].getHostAddress();
          if (LibInformant.loggingOn())
          {
            // The buffer is reused per address. With logging off it stays empty, so addServer logs
            // nothing.
            msg.setLength(0);
            if (!c.resolvedIPAddr_.equals(c.configuredHost_))
            {
              msg.append("host '").append(c.configuredHost_).append("' resolved to '").
                  append(c.resolvedIPAddr_).append("'");
            }
            else
            {
              msg.append("host '").append(c.configuredHost_).append("'");
            }/* in case replicating originally numeric values, no resolve step here */
          }/* have work to do only if logging on */
          addServer(c, msg.toString());
        }/* for each resolved IP value */
      }
      else /* no resolved values, just add original host name once */
      {
        /* original host name serves in place  */
        c.resolvedIPAddr_ = c.configuredHost_;
        if (LibInformant.loggingOn())
        {
          LibInformant.logOptional(3, new Object[]
          {"host '", c.resolvedIPAddr_, "' was not resolved by DNS; will ",
           "attempt connections using hostname as it is"
          });
          msg.append("unresolved host '").append(c.resolvedIPAddr_).append("'");
        }/* have work to do only if logging on */
        addServer(c, msg.toString());
      } /* no IP address list produced */
    }/* replicateForDNS */

    /**
     * Holds ConnectConfig clones in the order they were added.
     */
    private LinkedList servers_ = new LinkedList();
    /** relative config file section, like "/quateren/engine/toolkit/" */
    private String cfgSection_;
    /** the name of the service, like "ServiceHost" */
    private String name_;
    /** caller-provided defaults
        specific configuration values can overwrite these */
    private int defConnTO_;
    private int defSockTO_;
    private int defMaxConn_;
    private int defMinConn_;
    private boolean expandDNS_;

    /** quateren/comm default params can get used, e.g., SSLCACert values */
    private boolean useIniDefaults_ = false;
}
