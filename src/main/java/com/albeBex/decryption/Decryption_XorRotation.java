/*
 * Undoes a repeating-key XOR in place, taking each key character from the running count of
 * decrypted bytes so the key position carries across calls until the inherited byte limit stops
 * it.
 */
package com.albeBex.decryption;

public class Decryption_XorRotation extends DecryptionMethod
{
    private int             m_indexOnKey = 0;
    private final String    m_key;


    //////////////////////////////////////////////////////////////////////////
    //  Constructors
    //////////////////////////////////////////////////////////////////////////
    public Decryption_XorRotation(String key, int maxBytesToDecrypt)
    {
        m_key = key;
        setMaxBytesToDecrypt(maxBytesToDecrypt);
    }


    //////////////////////////////////////////////////////////////////////////
    //  decrypt
    //////////////////////////////////////////////////////////////////////////
    @Override
    public EnDecryptionMethod   getDecryptionMethod()     { return EnDecryptionMethod.XorRotation; }
    /**
     * @param decryptedData_inout - The data to decrypt
     * @param encryptedStartIndex - The index to start decrypting
     * @param amountOfEncryptedBytes - The index to stop decrypting at (exclusive)
     */
    @Override
    public void                 decrypt(byte[] decryptedData_inout, int encryptedStartIndex, int amountOfEncryptedBytes)
    {
        // The index is compared with amountOfEncryptedBytes directly, so that value acts as an
        // exclusive end index, not a count.
        for (;encryptedStartIndex < amountOfEncryptedBytes;++encryptedStartIndex)
        {
            if (canDecryptMoreData() == false)
                break;

            // Key position follows the total decrypted so far, not the array index; with a
            // three-character key and four bytes done it is 1. The key must be non-empty.
            m_indexOnKey = getAmountDecrypted() % m_key.length();
            // The compound XOR narrows back to a byte, so only the key character's low eight bits
            // affect the data.
            decryptedData_inout[encryptedStartIndex] ^= m_key.charAt(m_indexOnKey);
            addToCurrentBytesDecrypted(1);
        }
    }
    
}
