package com.quateren.util;

import com.quateren.logger.QuaterenLogger;

import java.util.ArrayList;

/**
 * This class has static functions for bitmap manipulation.
 *
 * Each byte of a bitmap holds 7 ids: id n is stored in byte (n-1)/7
 * at bit 6 - (n-1)%7, so id 1 is bit 6 of byte 0, id 7 is bit 0 of
 * byte 0 and id 8 is bit 6 of byte 1.
 */
public class BitUtil {


	/*
	 * Base size. 1 bitMapSizeGCD = 1000 rows. If there are more rows, go up
	 * in order of this multiple.
	 */
	public final static int bitMapSizeGCD = 1000;


	/**
	 * Ids must be between 1 and 7 * bitMapSizeInNumberOfBytes; 0 gives byte index -1 and larger
	 * ones overrun, neither caught here. Example: id 15 is 15 / 7 = 2, 15 % 7 = 1, so 0x40 in byte
	 * 2.
	 */
	public static byte [] calculateBitMap(ArrayList Ids,
			int bitMapSizeInNumberOfBytes){

		if (Ids != null && Ids.size() > 0){

			byte [] bitMap = new byte[bitMapSizeInNumberOfBytes];
			int byteIndex = 0;				int Id = 0;
			int bitIndexInByte = 0;

			for (int i=0; i<Ids.size(); i++){
				Id = ((Integer)Ids.get(i)).intValue();
				byteIndex = Id / 7;
				bitIndexInByte = Id % 7;
				// A multiple of 7 is the last id of the previous byte: id 14 is bit 0 of byte 1.
				if (bitIndexInByte == 0){
					byteIndex --;
					bitIndexInByte += 7;
				}
				//row 1 is specified by setting bit 7-1 = 6, i.e 0100 0000
				bitMap[byteIndex] = (byte)((1<<(7-bitIndexInByte)) | bitMap[byteIndex]);
			}

			return bitMap;

		} else
			return getEmptyBitMap(bitMapSizeInNumberOfBytes);
	}

	/**
	 * Each string must parse as an int, or NumberFormatException is thrown.
	 */
	public static byte [] calculateBitMap(String [] Ids,
			int bitMapSizeInNumberOfBytes){

		if (Ids != null && Ids.length > 0){

			byte [] bitMap = new byte[bitMapSizeInNumberOfBytes];
			int byteIndex = 0;				int Id = 0;
			int bitIndexInByte = 0;

			for (int i=0; i<Ids.length; i++){
				Id = Integer.parseInt(Ids[i]);
				byteIndex = Id / 7;
				bitIndexInByte = Id % 7;
				if (bitIndexInByte == 0){
					byteIndex --;
					bitIndexInByte += 7;
				}
				//row 1 is specified by setting bit 7-1 = 6, i.e 0100 0000
				bitMap[byteIndex] = (byte)((1<<(7-bitIndexInByte)) | bitMap[byteIndex]);
			}

			return bitMap;

		} else
			return getEmptyBitMap(bitMapSizeInNumberOfBytes);
	}



	/**
	 *
	 * getEmptyBitMap method.
	 * @param bitMapSizeInNumberOfBytes byte size
	 * @return byte array
	 */

	public static byte [] getEmptyBitMap(int bitMapSizeInNumberOfBytes){
        // A negative size throws NegativeArraySizeException.
        byte [] bitMap = new byte[bitMapSizeInNumberOfBytes];
        for (int i=0; i<bitMapSizeInNumberOfBytes; i++)
            bitMap[i] = (byte)(0 & bitMap[i]);
        return bitMap;
    }


	/**
	 *
	 * getIds method.
	 * @param bitMap byte array
	 * @return array
	 */

    public static ArrayList getIds(byte [] bitMap){

        ArrayList Ids = new ArrayList();

        if (bitMap == null)
            return Ids;

        int size = bitMap.length;

        // Bit 7 (0x80) is never read and ids come back ascending; a byte 1 of 0x41 gives ids 8 and
        // 14.
        for (int byteIndex=0; byteIndex<size; byteIndex++){
            for (int bitIndex=1; bitIndex<=7; bitIndex++){
                if (((bitMap[byteIndex] & (1<<(7-bitIndex))) != 0) )
                    Ids.add(new Integer(byteIndex*7 + bitIndex));
            }
        }

        return Ids;
    }


    /**
     *
     * isBitSet method.
     * @param bitMap byte array
     * @param bitIndexToCheck bit index
     * @return true if the bit is set, otherwise false
     */

    public static boolean isBitSet(byte [] bitMap, int bitIndexToCheck){

		// An id beyond the end of bitMap throws ArrayIndexOutOfBoundsException, which is not
		// caught.
		if (bitIndexToCheck < 1) // row numbers always >= 1
			return false;

		// ASSUMPTION : 7 bits in a byte, only
		int byteIndex = bitIndexToCheck / 7;
		int bitIndexInByte = bitIndexToCheck % 7;

		if (bitIndexInByte == 0){
			byteIndex --;
			bitIndexInByte += 7;
		}

		// seeing if the bit specificed in bitMap is true -> return true: else return false
		byte temp = (byte) (1<<(7-bitIndexInByte));
		byte and = (byte) (temp & bitMap[byteIndex]);
		if (and != 0)
			return true;
		else return false;
	}
    //  CONVENTION : n'th ROW number is specified by setting bit [7-(n%7)]
	//				in the (n/7)th byte.
	//	--> 1'st ROW puts the 1 (in binary) on the 6th=7-1 bit of the 0th byte,
	//	-->	2'nd ROW puts the 1 (in binary) on the 5th=7-2 bit of the 0th byte,
	//	-->	7'th ROW puts the 1 (in binary) on the 0th=7-7 bit of the 0th byte,
	//	--> 8'th ROW puts the 1 (in binary) on the 6th=7-1 bit of the 1st byte,
	//	--> 16'th ROW puts the 1 (in binary) on the 5th=7-2 bit of the 2nd byte.

   /**
    *
    * setBit method.
    * @param bitMap byte array
    * @param Id row Id
    * @param maxId maximum id, used to size a new bitmap
    * @return byte array
    */

    public static byte [] setBit(byte [] bitMap, int Id, int maxId) {

        // Only a null map is sized from maxId; a given map is used at its own length.
        if (bitMap == null)
            bitMap = getEmptyBitMap(getBitMapSizeInBytes(maxId));

		int byteIndex = Id / 7;
        int bitIndexInByte = Id % 7;

        if (bitIndexInByte == 0){
        	byteIndex --;
        	bitIndexInByte += 7;
        }

        try {
			// An id past the end is logged and the map returned unchanged.
			bitMap[byteIndex] = (byte) (   (1<<(7-bitIndexInByte)) | bitMap[byteIndex]);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			QuaterenLogger.logError("BitMap size needs to be increased");
			QuaterenLogger.logError("Run the Upgrade Admin Auth tool");
		}
		  catch (Exception e) {
			QuaterenLogger.logError("in setBit, byteIndex = " + byteIndex);
			QuaterenLogger.logError("getBitMapSizeInBytes(maxId) = " + getBitMapSizeInBytes(maxId));
		}
        return bitMap;
    }

    /**
     *
     * unsetBit method.
     * @param bitMap byte array
     * @param Id Id to the set the bit
     * @param maxId maximum id, used to size a new bitmap
     * @return byte array
     */

    public static byte [] unsetBit(byte [] bitMap, int Id, int maxId) {

        if (bitMap == null)
            bitMap = getEmptyBitMap(getBitMapSizeInBytes(maxId));

        byte ref [] = new byte[8];
        ref[0] = 127;
        ref[1] = 63;
        ref[2] = 95;
        ref[3] = 111;
        ref[4] = 119;
        ref[5] = 123;
        ref[6] = 125;
        ref[7] = 126;

		// Unlike setBit, an id outside the map throws here.
		int byteIndex = Id / 7;
        int bitIndexInByte = Id % 7;

        if (bitIndexInByte == 0){
        	byteIndex --;
        	bitIndexInByte += 7;
        }

        //  CONVENTION : n'th ROW number is specified by setting bit [7-(n%7)]
		//				in the (n/7)th byte.
		//	--> 1'st ROW puts the 1 (in binary) on the 6th=7-1 bit of the 0th byte,
		//	-->	2'nd ROW puts the 1 (in binary) on the 5th=7-2 bit of the 0th byte,
		//	-->	7'th ROW puts the 1 (in binary) on the 0th=7-7 bit of the 0th byte,
		//	--> 8'th ROW puts the 1 (in binary) on the 6th=7-1 bit of the 1st byte,
		//	--> 16'th ROW puts the 1 (in binary) on the 5th=7-2 bit of the 2nd byte.

        bitMap[byteIndex] = (byte) ( ref[bitIndexInByte] & bitMap[byteIndex]); // mask clears the bit of this id
        return bitMap;
    }

    public static byte [] setBits(byte [] bitMap, int [] Ids, int maxId){

        if (bitMap == null)
            bitMap = getEmptyBitMap(getBitMapSizeInBytes(maxId));

		int byteIndex = 0;
        int bitIndexInByte = 0;

				try {
        // An out-of-range id stops the loop: earlier ids stay set, later ones are skipped.
        for (int i=0; i<Ids.length; i++){

        	byteIndex = Ids[i] / 7;
        	bitIndexInByte = Ids[i] % 7;

        	if (bitIndexInByte == 0){
	        	byteIndex --;
	        	bitIndexInByte += 7;
	        }
					bitMap[byteIndex] = (byte) ( (1<<(7-bitIndexInByte)) | bitMap[byteIndex]);
        }
    } catch (ArrayIndexOutOfBoundsException aioobe) {
		QuaterenLogger.logError("BitMap size needs to be increased");
		QuaterenLogger.logError("Run the Upgrade Admin Auth tool");
	}catch (Exception e) {
		QuaterenLogger.logError("BitMap size needs to be increased");
		QuaterenLogger.logError("Run the Upgrade Admin Auth tool");
	}

        return bitMap;
    }

    public static byte [] setBits(byte [] bitMap, ArrayList Ids, int maxId){

        if (bitMap == null)
            bitMap = getEmptyBitMap(getBitMapSizeInBytes(maxId));

		int byteIndex = 0;
        int bitIndexInByte = 0;
        int Id=0;
				try {
        for (int i=0; i<Ids.size(); i++){
							Id = ((Integer)((Ids)).get(i)).intValue();
        	byteIndex = Id / 7;
        	bitIndexInByte = Id % 7;

        	if (bitIndexInByte == 0){
	        	byteIndex --;
	        	bitIndexInByte += 7;
	        }

					bitMap[byteIndex] = (byte) ((1<<(7-bitIndexInByte)) | bitMap[byteIndex]);

        }
      } catch (ArrayIndexOutOfBoundsException aioobe) {
		QuaterenLogger.logError("BitMap size needs to be increased");
		QuaterenLogger.logError("Run the Upgrade Admin Auth tool");
	}catch (Exception e) {
		QuaterenLogger.logError("BitMap size needs to be increased");
		QuaterenLogger.logError("Run the Upgrade Admin Auth tool");
	}
        return bitMap;
    }

    public static byte [] orBitMaps(byte [] bitMap1, byte [] bitMap2,
					int maxId){

		// Null or unequal-length inputs give an empty map of getBitMapSizeInBytes(maxId) bytes,
		// not an error.
		if (bitMap1 != null && bitMap2 != null && bitMap1.length == bitMap2.length){

			int size = bitMap2.length;
			byte out [] = new byte[size];

			for (int i=0; i<size; i++)
			{
				out[i] = (byte) (bitMap1[i] | bitMap2[i]);
			}

			return out;
		}
		else return getEmptyBitMap(getBitMapSizeInBytes(maxId));
	}

	public static byte [] andBitMaps(byte [] bitMap1, byte [] bitMap2,
					int maxId){

		if (bitMap1 != null && bitMap2 != null && bitMap1.length == bitMap2.length){

			int size = bitMap2.length;
			byte out [] = new byte[size];

			for (int i=0; i<size; i++)
			{
				out[i] = (byte) (bitMap1[i] & bitMap2[i]);
			}

			return out;
		}
		else return getEmptyBitMap(getBitMapSizeInBytes(maxId));
	}

	public static byte [] minusBitMaps(byte [] bitMap1, byte [] bitMap2,
					int maxId){

		if (bitMap1 != null && bitMap2 != null && bitMap1.length == bitMap2.length){

			int size = bitMap2.length;
			byte out [] = new byte[size];

			for (int i=0; i<size; i++)
			{
				// clears the bits in bitMap1 that are set in bitMap2
				out[i] = (byte) (bitMap1[i] & (~bitMap2[i]));
			}

			return out;
		}
		else return getEmptyBitMap(getBitMapSizeInBytes(maxId));
	}

    public static boolean compareBitMaps(byte [] bitMap1, byte [] bitMap2){

		// Null or unequal lengths compare as false, so two nulls are not equal.
		if (bitMap1 != null && bitMap2 != null && bitMap1.length == bitMap2.length){

			int size = bitMap2.length;
			boolean out = true;

			for (int i=0; i<size; i++)
			{
				if (bitMap1[i] != bitMap2[i])
				{
					out = false;
					break;
				}
			}

			return out;

		} else
			return false;
	}


	/**
	 *
	 * isSubset method.
	 * @param superset byte array
	 * @param subset byte array
	 * @param maxId maximum id, used to size an empty bitmap
	 * @return true if every bit of subset is also set in superset
	 */
	public static boolean isSubset(byte [] superset, byte [] subset,
					int maxId){
		// Sounds simple but logic not easily visible
		// OR the two bitmaps into bmp1.
		// If bmp1 == master, then the member is a sub-set of master.
		byte [] orbitmap = orBitMaps(superset, subset, maxId);
		// If the lengths differ, orbitmap is an empty map sized from maxId, so the answer depends
		// on superset matching it.
		return compareBitMaps(superset, orbitmap);
	}

	public static void displayBitMap(byte [] bitMap){
		// All eight bits are printed per byte, top bit first, including bit 7, which no id uses.
		for (int i=0; i<bitMap.length; i++)
					System.out.print(""
					+ ((byte)((bitMap[i] & 0x80)>> 7) & 0xFF)
					+ ""
					+ (byte)((bitMap[i] & 0x40) >> 6)
					+ ""
					+ (byte)((bitMap[i] & 0x20) >> 5)
					+ ""
					+ (byte)((bitMap[i] & 0x10) >> 4)
					+ ""
					+ (byte)((bitMap[i] & 0x08) >> 3)
					+ ""
					+ (byte)((bitMap[i] & 0x04) >> 2)
					+ ""
					+ (byte)((bitMap[i] & 0x02) >> 1)
					+ ""
					+ (byte)((bitMap[i] & 0x01) >> 0)
					+ "  ");
		System.out.println("");
	}

	// Size of a bitmap covering maxId: the number of ids is rounded up to the
	// next multiple of 1000 above maxId, at 7 ids per byte, rounded up to whole bytes.
	public static int getBitMapSizeInBytes(int maxId) {

		// This local has the same value as the class constant.
		int bitMapSizeGCD = 1000;
		int bitMapSize = bitMapSizeGCD;

		// maxId 2500 gives 3000 ids, 429 bytes; maxId 0 or 999 gives 1000 ids, 143 bytes.
		bitMapSize = (maxId / bitMapSizeGCD ) * bitMapSizeGCD + bitMapSizeGCD;
		// Only reached with a negative maxId: -1000 to -1999 give 0 and are raised to 7, one byte.
		if ((bitMapSize / 7) == 0)
			bitMapSize += 7;
		
		return (bitMapSize + 6) / 7;
	}


}
