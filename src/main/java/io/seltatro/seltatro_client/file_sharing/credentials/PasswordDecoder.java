/*
 * Turns the scrambled password text stored in the settings file back into plain text for
 * CredentialsBuilder; empty input gives an empty result.
 */
package io.seltatro.seltatro_client.file_sharing.credentials;

import java.util.Random;

public class PasswordDecoder {
    // Reverses the stored string and reads length-prefixed base-36 chunks,
    // subtracting a seeded pseudo-random mask from each to get a character.
    static String decode( String scrambledPassword )
    {
        int position, factor = 8748904, requestedLength;
        scrambledPassword = new StringBuffer(scrambledPassword).reverse().toString();
        Random keygen = new Random( 0 );
        StringBuilder output = new StringBuilder();
        for( position = 0, requestedLength = scrambledPassword.length(); position < requestedLength; ) {
            int valueStart = ( position + 1 );
            // One base-36 digit gives the number of value digits that follow; for the reversed
            // text 2ab the length is 2 and the value is parseInt("ab", 36) = 371.
            int chunkLength = Integer.parseInt( scrambledPassword.substring( position , valueStart ), 36 );
            position = valueStart + chunkLength;
            int mask;
            int chunkValue = Integer.parseInt( scrambledPassword.substring( valueStart, position ), 36 );
            // Each seed is the previous nextInt result, so chunks must be decoded in order; the
            // seed 0 given to the constructor is replaced before first use.
            keygen.setSeed( factor );
            factor = keygen.nextInt();
            mask = factor % 65536;
            // The remainder lies in -65535..65535, so negating keeps the mask in 0..65535.
            if( mask < 0 ) {
                mask = -mask;
            }
            char character = (char) ( chunkValue - mask );
            output.append( character );
        }

        return output.toString();
    }
}
