/*
 * Picks and holds one process-wide SequenceGenerator by database type: 1 gives the Oracle
 * generator, 2 the DB2 one, 3 or 5 the stored-procedure generator set to nextVal. The first
 * initFactory call with a supported type wins, and until then getSequenceGenerator returns null.
 */
package com.quateren.dboperations;

import java.util.Properties;

public class DBOperationFactory {
	
	private static SequenceGenerator seqGen;
	
	public static synchronized void initFactory(int dbType){
		if(seqGen == null){			
			if (dbType ==1){
				seqGen = new OracleSequenceGenerator();
				seqGen.init(null);				
			}else if(dbType ==2 ){
				seqGen = new DB2SequenceGeneratorImpl();
				seqGen.init(null);				
			}else if(dbType ==3 || dbType == 5){ 
				seqGen = new GenericSequenceGeneratorImpl();
				Properties proParam = new Properties();
				proParam.setProperty(GenericSequenceGeneratorImpl.STORED_PROC_NAME, "nextVal");
				seqGen.init(proParam);
			}				
		}
	}
	
	public static synchronized SequenceGenerator getSequenceGenerator(){
		return seqGen;
	}
}
