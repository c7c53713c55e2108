/*
 * Pairs an integer index with an AsyncTask reference.
 */
package ir.velvirex.galritro_Model;

import android.os.AsyncTask;

public class Tab
{
    public int index;
    public AsyncTask ref;
}
