package unnamed;

public class TabSelectTask implements Runnable
{
    public final TabController host;

    public TabSelectTask(TabController h)
    {
        host = h;
    }

    @Override
    public void run()
    {
        // Each run makes this same single call on the host's tabs.
        host.tabs.b(3);
    }
}
