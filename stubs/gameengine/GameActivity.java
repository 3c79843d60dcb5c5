/*
 * Stand-in for the game engine's activity: its game view is a WebView with no game loaded, where
 * the JS handed to it runs. It reports to GameEngineHelper.
 */
package gameengine;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.velvabex.gameenginehelper.GameEngineHelper;

public class GameActivity extends Activity {
    private WebView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new WebView(this);
        setContentView(gameView);
        GameEngineHelper.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameEngineHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameEngineHelper.onPause(this);
    }

    @Override
    public void onBackPressed() {
        GameEngineHelper.onBackPressed(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GameEngineHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void evalString(String jsCode) {
        gameView.evaluateJavascript(jsCode, null);
    }
}
