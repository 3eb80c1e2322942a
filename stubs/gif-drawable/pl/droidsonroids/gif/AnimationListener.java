// Stand-in for android-gif-drawable's AnimationListener: told when a loop of the GIF has finished.
package pl.droidsonroids.gif;

public interface AnimationListener {

    void onAnimationCompleted(int loopNumber);
}
