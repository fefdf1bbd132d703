/*
 * Shows one of three bundled HTML pages in a WebView, chosen by the layout type stored by
 * newInstance: 1 for the licence, 2 for privacy, anything else for help. A progress dialog is
 * shown before loading and is closed once the page finishes.
 */
package unnamed;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvetor.mymap.R;

public class HelpFragment extends Fragment {

    private WebView webView;
    private ProgressDialog loadingDialog;
    private int layoutType = 0;

    public static HelpFragment newInstance(int layout) {
        HelpFragment fragment = new HelpFragment();

        Bundle data = new Bundle();
        data.putInt("LAYOUT_TYPE", layout);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance.
        layoutType = getArguments().getInt("LAYOUT_TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        loadingDialog = new ProgressDialog(getActivity());
        // The client is set before loadUrl, so onPageFinished can dismiss the dialog for this
        // load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
        // Touching outside the dialog does not close it, so it stays until the page has loaded.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        switch (layoutType) {
            case 1:
                // LICENCE
                webView.loadUrl("file:///android_asset/htmls/licence.html");
                break;
            case 2:
                // PRIVACY
                webView.loadUrl("file:///android_asset/htmls/privacy.html");
                break;
            default:
                webView.loadUrl("file:///android_asset/htmls/help.html");
                break;
        }

        return rootView;
    }

}
