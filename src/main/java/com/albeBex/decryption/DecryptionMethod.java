package com.albeBex.decryption;

/**
 * A decryption applied to a stream block by block; it counts the bytes it has decrypted and stops
 * after the maximum it was given (a negative maximum decrypts everything).
 */
public abstract class DecryptionMethod
{
    public enum EnDecryptionMethod
    {
        noDecryption,
        XorRotation
    }

    private int m_maxBytesToDecrypt = -1;
    private int m_amountDecrypted   = 0;

    public abstract EnDecryptionMethod  getDecryptionMethod();
    public abstract void                decrypt(byte[] decryptedData_inout, int encryptedStartIndex, int amountOfEncryptedBytes);

    protected void      setMaxBytesToDecrypt(int maxBytesToDecrypt) { m_maxBytesToDecrypt = maxBytesToDecrypt; }
    protected boolean   canDecryptMoreData()                        { return m_maxBytesToDecrypt < 0 || m_amountDecrypted < m_maxBytesToDecrypt; }
    protected int       getAmountDecrypted()                        { return m_amountDecrypted; }
    protected void      addToCurrentBytesDecrypted(int amount)      { m_amountDecrypted += amount; }
}
