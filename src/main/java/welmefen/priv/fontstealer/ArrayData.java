package welmefen.priv.fontstealer;

/**
 * This class manages the association between an array of bytes
 * and the corresponding array of integers containing the same data.
 * This data class is used with symbol-font definition data structures.
 */
public class ArrayData {
  /**
   * nbytes is kept apart from ints.length because the last int can carry up to three padding
   * bytes. After setBytes, ints always holds ceil(nbytes/4) entries.
   */
  int nbytes = 0;
  byte []bytes = null;
  int []ints = null;

  public int getNBytes() { return nbytes; }
  public int[] getInts() { return ints; }
  public byte[] getBytes() { return bytes; }

  public void setBytes( byte[] bytes ) {
    this.nbytes = bytes.length;
    this.bytes  = bytes;
    this.ints   = bytes_to_ints(bytes);
  }
  /**
   * The caller supplies nbytes, and the byte view is rebuilt from ints. Bytes past nbytes in the
   * last int are therefore dropped.
   */
  public void setInts( int []ints, int nbytes ) {
    this.nbytes = nbytes;
    this.ints   = ints;
    this.bytes  = ints_to_bytes(ints,nbytes);
  }

// Convert four bytes to an int.
// Each signed byte is shifted by 128 so that it fits into an unsigned 8-bit slot.
  static int packbytes( byte a, byte b, byte c, byte d ) {
  	// Adding 128 maps the signed range -128..127 onto 0..255, so no sign bits spill into higher
  	// slots. For example, byte -1 becomes 127 and byte 0 becomes 128.
  	int aI = a+128;
  	int bI = b+128;
  	int cI = c+128;
  	int dI = d+128;
  	int i = (aI<<24)
  			|(bI<<16)
  			|(cI<<8)
  			| dI;
    return i;
  }


    // Unpack one integer into an array of four 8-bit bytes,
    // most significant byte first, subtracting 128 from each.
    // So this function is the reverse of packbytes.
  static byte[] unpackbytes( int n ) {
    byte b[] = new byte[4];
      // The unsigned shift and mask isolate one 8-bit slot. Subtracting 128 and casting restores
      // the signed value, so slot 0x80 gives 0.
      b[0] = (byte) (((n>>>24)&0xFF)-128);
      b[1] = (byte) (((n>>>16)&0xFF)-128);
      b[2] = (byte) (((n>>>8)&0xFF)-128);
      b[3] = (byte) ((n&0xFF)-128);
    return b;
  }

  /*
   * Convert array of ints to array of bytes.
   * The actual number of bytes used is nbytes.
   * The ints array is presumed to hold at least ceil(nbytes/4) ints,
   * so that each int has space for four bytes.
   * If nbytes is not an integer multiple of 4 it is presumed
   * that the least significant bytes in the last int are unused
   * and that those bytes shall not be used for the byte array.
   * WARNING: There is no check for the exceptional condition
   *          in which the ints array has too few elements.
   */
  static byte[] ints_to_bytes( int []ints, int nbytes ) {
    byte []bytes = new byte[nbytes];
    int j=0;
    // Bytes past nbytes are skipped, so padding in the last int or any extra trailing ints never
    // reach the output.
    for( int i=0; i<ints.length; i++ ) {
      byte []b = unpackbytes( ints[i] );
      if( j < nbytes )
    	  bytes[j++] = b[0];
      if( j < nbytes )	  
    	  bytes[j++] = b[1];
      if( j < nbytes )
    	  bytes[j++] = b[2];
      if( j < nbytes )      
    	  bytes[j++] = b[3];
    }
    return bytes;
  }

  /*
   * Convert an array of bytes into an array of ints.
   * Len of array will be ceil(bytes.length/4).
   * If bytes.length is not an integer multiple of four
   * then the least significant bytes in the last array element are
   * packed from zero bytes and will be undefined if used elsewhere.
   */
  static int[] bytes_to_ints( byte []bytes ) {
    int nints = bytes.length/4;
    int nextras = bytes.length % 4;
    if( nextras > 0 )
      nints++;
    int []ints = new int[nints];
    for( int i=0; i<(bytes.length/4); i++ ) {
      int offset = 4*i;
      ints[i] = packbytes(bytes[offset],bytes[offset+1],bytes[offset+2],
			  bytes[offset+3] );
    }
    // Example: 6 bytes give one full int from bytes 0..3, then offset 4 and nextras 2. ints[1]
    // packs bytes 4 and 5 plus two (byte)0 pads, which packbytes stores as 128.
    int offset = 4*(bytes.length/4);
    switch( nextras ) {
    case 1: 
      ints[bytes.length/4] = packbytes(bytes[offset],(byte)0,(byte)0,(byte)0);
      break;
    case 2: 
      ints[bytes.length/4] = packbytes(bytes[offset],bytes[offset+1],(byte)0,(byte)0);
      break;
    case 3: 
      ints[bytes.length/4] = packbytes(bytes[offset],bytes[offset+1],bytes[offset+2],(byte)0);
      break;
    case 0: 
      /* no fixup required */
      break;
    }
    return ints;
  }
}
