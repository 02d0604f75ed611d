package com.quateren.util;

/**
 * @brief   Help with reading configuration and logging any errors
 * <p>
 */
public class ConfigReadUtil {

  public interface LogOpt {
    /// Do not show configuration value in log message
    static final public int SHOW_NO_VALUE= 0;
    /// Show configuration value in log message if a value set
    static final public int SHOW_IF_SET= 1;
    /// Show configuration value in log message if a value not set
    static final public int SHOW_IF_NOT_SET= 2;
    /// Always show configuration value in log message
    static final public int SHOW_ALWAYS= 3;
    /**
     * Do not show anything for configuration value
     */
    static final public int SHOW_NOTHING= 4;
  }

  /**
   * @brief     Help with reading configuration files, verifying,
   *            cleaning up input and logging any errors
   */

  public ConfigReadUtil(
    QuaterenConfig configContents,
    String baseKeyName,
    String prefix) {

    // key_ holds baseKeyName plus prefix; each lookup appends a name and is cut back afterwards,
    // so one instance must not be used by several threads at once.
    ac_= configContents;
    if (baseKeyName != null) {
      key_.append(baseKeyName);
      // namePos_ lets logged names skip baseKeyName: base "Srv.", prefix "Db", name "Port" looks
      // up "Srv.DbPort" and logs "DbPort".
      namePos_ = baseKeyName.length();
    }
    if (prefix != null)
      key_.append(prefix);
    keyBaseLen_= key_.length();
  }

  /**
   * @brief This method gets an int configuration value
   * @param name basename of the configuration value
   * @param defaultval default value to be used if value is not specified
   * @param lopt Specify what to log, see ConfigReadUtil.LogOpt
   * @param required set if the value is required
   * @return a array containing success of this operation (boolean), value (Integer)
   */
  public Object[] getConfigValInt(
    String name,
    int defaultval,
    int lopt,
    boolean required) {

    Object[] out = getConfigValString(
                      name,
                      new Integer(defaultval),
                      lopt,
                      required);

    // When the value is not configured, out[0] is false and out[1] is the Integer default, so
    // parsing runs only on configured strings; the flag means configured, not usable.
    if (((Boolean)out[0]).booleanValue()) {

      try {
        out[1]= Integer.valueOf((String)out[1]);
      }
      catch (NumberFormatException e) {
        if (lopt != LogOpt.SHOW_NOTHING)
          LibInformant.logOptional(
            3,
            "Integer config value is not a number");
        // A value that is not a number drops the default too: false and null.
        return new Object[]{new Boolean(false), null};
      }
    }

    return out;
  }

  /**
   * @brief Get a configuration string.
   * @param name basename of the configuration value
   * @param defaultval default value to be used if value is not specified
   * @param lopt Specify what to log, see ConfigReadUtil.LogOpt
   * @param required set if the value is required
   * @return a array containing success of this operation (boolean), value
   */
  public Object[] getConfigValString(
    String name,
    Object defaultval,
    int lopt,
    boolean required) {

    Object val= null;
    boolean rc = false;

    try {
      key_.append(name);
      final String nm = key_.toString().substring(namePos_);

      if (ac_.ConfigParamExists(key_.toString())) {
        String v= ac_.GetConfigString(key_.toString());
        // An empty string counts as not set.
        if (v != null && v.length() > 0)
          val= v;
      }

      if (val != null) {
        if (lopt == LogOpt.SHOW_IF_SET || lopt == LogOpt.SHOW_ALWAYS) {
          LibInformant.logOptional(
            2,
            new Object[] {nm, " is ", val});
        }
        else {
          if (lopt == LogOpt.SHOW_NO_VALUE)
            LibInformant.logOptional(
              2,
              new Object[] {nm, "configured"});
        }
        rc= true;
      }
      else {
        // A missing required value gets no default and stays null.
        if (required)
          LibInformant.logOptional(
            3,
            new Object[] {key_.toString(), " is required"});
        else {
          val= defaultval;
          if (lopt == LogOpt.SHOW_IF_NOT_SET || lopt == LogOpt.SHOW_ALWAYS) {
            LibInformant.logOptional(
              2,
              new Object[] {nm, " set to default '", val, "'"});
          }
          else {
            if (lopt == LogOpt.SHOW_NO_VALUE)
              LibInformant.logOptional(
                2,
                new Object[] {nm, " set to default value"});
          }
        }
      }
    }
    finally {
        // Runs even if ac_ throws, so the next lookup starts from the base key.
        key_.setLength(keyBaseLen_);
    }

    return new Object[] {new Boolean(rc), val};
  }
  
  /**
   * @brief Get a set of configuration strings.
   * @param name basename of the configuration value
   * @param num range of values to be read
   * @param lopt Specify what to log, see ConfigReadUtil.LogOpt
   * @param required set if the value is required
   * @return an array containing success of this operation (boolean), values
   */
  public Object[] getConfigValSet(
    String name,
    int num,
    int lopt,
    boolean required)
  {
    boolean rc = true;
    // Index 0 holds the Boolean and values are at 1..num, read as name1 to nameNum, e.g. "Host"
    // with num 2 reads "Host1" and "Host2".
    Object[] retval = new Object[num + 1];

    StringBuffer nameNum = new StringBuffer();
    nameNum.append(name);
    int lenb4Num = nameNum.length();

    for (int i=1; i <= num; i++) {
      nameNum.append(i);
      Object[] out = getConfigValString(
                        nameNum.toString(),
                        "",
                        lopt,
                        required);

      if (((Boolean)out[0]).booleanValue())
        retval[i] = out[1];
      else {
        retval[i] = "";
        // A missing required entry marks the set failed but reading goes on, leaving "" in its
        // slot.
        if (required)
          rc = false;
      }
      nameNum.setLength(lenb4Num);
    }

    retval[0] = new Boolean(rc);
    return retval;
  }

  /**
   * @brief Get an int configuration value specifically for backup servers.
   * @param whichBackup specify which backup server whose config value will be read.
   * @param name basename of the configuration value
   * @return a array containing success of this operation (boolean), value (Integer)
   */
  public Object[] getBkupConfigValInt(int whichBackup, String name) {

      StringBuffer conf_str = new StringBuffer();
      // whichBackup 2 with name "Port" reads "Bkup2Port" after the base key and prefix.
      conf_str.append("Bkup").append(whichBackup).append(name);
     return getConfigValInt(conf_str.toString(), 0, LogOpt.SHOW_IF_SET, false);
  }

  /**
   * @brief Get a configuration strings specifically for backup servers
   * @param whichBackup specify which backup server whose config value will be read.
   * @param name basename of the configuration value
   * @return a array containing success of this operation (boolean), value
   */
  public Object[] getBkupConfigValString(int whichBackup, String name)
  {
      StringBuffer conf_str = new StringBuffer();
      conf_str.append("Bkup").append(whichBackup).append(name);
      return getConfigValString(conf_str.toString(), "", LogOpt.SHOW_IF_SET, false);
  }

  /**
   * @brief Get a configuration string set specifically for backup servers.
   * @param whichBackup specify which backup server whose config value will be read.
   * @param name basename of the configuration value
   * @param num range of values to be read
   * @return an array containing success of this operation (boolean), values
   */
  public Object[] getBkupConfigValSet(int whichBackup, String name, int num) {

      StringBuffer conf_str = new StringBuffer();
      conf_str.append("Bkup").append(whichBackup).append(name);
    return getConfigValSet(conf_str.toString(), num, LogOpt.SHOW_IF_SET, false);
  }

  private StringBuffer key_= new StringBuffer();
  private int keyBaseLen_= 0;
  private int namePos_= 0;
  private QuaterenConfig ac_ = null;
}
