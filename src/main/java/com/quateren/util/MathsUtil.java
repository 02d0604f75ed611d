package com.quateren.util;

import java.util.Random;

/**e
 * 
 * Math utility routines
 *
 */
public class MathsUtil {

  /**e
  * Takes a randmon subset of integers from the supplied set
  * @param setMin  int     The min value of the set to pick the subset from
  * @param setMax  int     The max value of the set to pick the subset from
  * @param subsetCount  int The number of  elements from the set to pick.
  * @return int[] Array of integer values. [size = count], null if any of the parameters is inncorrect.
  **/
  public static int[] getRandomSubset(int setMin, int setMax, int subsetCount){
      //initializations 
      int[] rndSubset = null;
      // The range excludes setMax. For example, setMin=3 and setMax=7 give size 4 and values 3..6.
      int setSize = setMax - setMin;
      
      // Returns null when the bounds are reversed or more values are asked for than the range
      // holds.
      if ( setMin > setMax || subsetCount > setSize ){
          return rndSubset;
      }
      
      rndSubset = new int[subsetCount];
      // When every value is needed, the result is in ascending order, not shuffled.
      if ( subsetCount == setSize){
	//we have to use all the integers so no need to do anything
          for (int i=0; i < subsetCount; i++){
              rndSubset[i] = i+setMin;
          }
      } else {
	//we don't have to use all the integers
          //define a boolean array to check for the duplicate values
          boolean[] checkSet = new boolean[setSize];

          //set all the bit to false
          for (int i=0; i < setSize; i++){
              checkSet[i] = false;
          }
          
          //now generate the upper limit random number
          int rnd = -1;
          Random random = new Random();
          // Draws again until an unused index comes up. i advances only on a hit, so subsetCount
          // must stay within setSize.
          for (int i=0; i < subsetCount;){
              rnd = random.nextInt(setSize);

              if (!checkSet[rnd]){
                  rndSubset[i++] = rnd + setMin;
                  checkSet[rnd] = true;
              }
          }
      }
      return rndSubset;
  }
  
  /**e
  * Takes a randmon subset of integers from the supplied set
  * @param set  int[]      An array of integers 
  * @param subsetCount  int The number of  elements from the set to pick.
  * @return int[] Array of integer values. [size = count], null if any of the parameters is inncorrect.
  **/
  public static int[] getRandomSubset(int[] set, int subsetCount){
      //initializations 
      if ( set == null || subsetCount > set.length )
          return null ;
      

      int[] rndSubset = new int[subsetCount];
      
      // A full-size request returns the caller's own array, not a copy.
      if ( subsetCount == set.length){
            return set;
      } 
      
      //define a boolean array to check for the duplicate values
      boolean[] checkSet = new boolean[set.length];
      
      //set all the bit to false
      for (int i=0; i < set.length; i++){
	  checkSet[i] = false;
      }
      
      //now generate the upper limit random number
      int rnd = -1;
      Random random = new Random();
      // Picks distinct positions, not distinct values. Duplicates in set can repeat in the result.
      // subsetCount must not exceed set.length.
      for (int i=0; i < subsetCount;){
	  rnd = random.nextInt(set.length);

	  if (!checkSet[rnd]){
	      rndSubset[i++] = set[rnd];
	      checkSet[rnd] = true;
	  }
      }
      
      return rndSubset;
  }
}
