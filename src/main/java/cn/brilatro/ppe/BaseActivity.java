package cn.brilatro.ppe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's screens: P is the screen's presenter (null where it has none), B its view binding.
 */
public abstract class BaseActivity<P, B> extends Activity {
    protected P mvpPresenter;
    protected B binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getContentViewBinding();
        try {
            setContentView((View) binding.getClass().getMethod("getRoot").invoke(binding));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        mvpPresenter = createPresenter();
        initViewAndData();
    }

    protected abstract P createPresenter();

    protected abstract B getContentViewBinding();

    protected abstract void initViewAndData();
}
