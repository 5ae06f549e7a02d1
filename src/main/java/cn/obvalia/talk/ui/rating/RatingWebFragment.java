/*
 * Hosts a web view that loads a URL supplied through the newInstance arguments. The URL is read in
 * onCreate and loaded in onActivityCreated, after onCreateView has found the web view.
 */
package cn.obvalia.talk.ui.rating;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.web.PalFishWebView;

public class RatingWebFragment extends Fragment {
    private PalFishWebView webView;
    private String url;

    /**
     * Stores the url under web_url, so it is restored along with the arguments when the fragment
     * is recreated.
     */
    public static RatingWebFragment newInstance(String url) {
        RatingWebFragment fragment = new RatingWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_in_rating, null);
        webView = view.findViewById(R.id.palfishWebView);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("web_url");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // url is null when the fragment was created without arguments.
        webView.loadUrl(url);
    }
}
