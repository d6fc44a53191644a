/*
 * Stand-in for the full-version activation, which sends the Code app property by SMS to the
 * Short-Number one on its own thread. It is a billing path, and this host has no SMS: the send
 * always fails, so run() sets done with the result false (unpaid). Nothing sets it to paid.
 */
package graphics;

public final class AsyncLoader extends Thread
{
    public volatile boolean done;
    private boolean result;

    public AsyncLoader(String number, String code)
    {
    }

    public void run()
    {
        result = false;
        done = true;
    }

    public boolean getResult()
    {
        return result;
    }
}
