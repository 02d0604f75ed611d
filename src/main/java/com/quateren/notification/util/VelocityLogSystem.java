package com.quateren.notification.util;

import com.quateren.logger.QuaterenLogger;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 * Routes Velocity's internal log to QuaterenLogger with a "VelocityLog::" prefix; init keeps nothing
 * from rtServ.
 */
public class VelocityLogSystem  implements LogSystem {
  /** 
   * @see org.apache.velocity.runtime.log.LogSystem#init(RuntimeServices)
   */
  public void init(RuntimeServices rtServ) throws Exception {
    
  }
  
  /** 
   * @see org.apache.velocity.runtime.log.LogSystem#logVelocityMessage(int, String)
   */
  public void logVelocityMessage(int level, String message) {
    // every message is logged at error level, whatever its level
    QuaterenLogger.logError("VelocityLog::" + message);
  }
}
