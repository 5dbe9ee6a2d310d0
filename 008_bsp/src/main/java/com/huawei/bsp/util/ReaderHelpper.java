package com.huawei.bsp.util;

import java.io.Reader;

import org.apache.commons.io.LineIterator;

/**
 * ReaderHelpper is used for helping to get a line from a reader
 */
public class ReaderHelpper
{
    private LineIterator ite = null;

    /**
     * @param reader
     */
    public ReaderHelpper(Reader reader)
    {
        super();
        
        // A null reader leaves ite null, so getLine returns null straight away.
        if (reader != null)
        {
            ite = new LineIterator(reader);
        }
    }
    
    /**
     * get a line
     * @return String
     */
    public String getLine()
    {
        // Null means both "no reader" and "end of input". The reader is never closed here.
        if(ite != null && ite.hasNext())
        {
            return ite.nextLine();
        }
        return null;
    }
   
}
