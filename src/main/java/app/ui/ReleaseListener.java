/*
 * Callback for a root command, given the screen it came from.
 */
package app.ui;

public interface ReleaseListener
{

    void onRelease( MainMenu screen );
}
