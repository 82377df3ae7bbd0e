/*
 * Shows a support page in a WebView under an action bar with back and close buttons. The URL and
 * optional colors come from the fragment arguments. Back pops the fragment back stack; close
 * finishes the host activity.
 */
package com.bralevo.installer.app.support;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevo.installer.R;

public class FragmentSupport extends Fragment {

    private WebView webView;

    public FragmentSupport() {
        // Keeps the fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        webView = view.findViewById(R.id.wv_support);
        view.findViewById(R.id.btn_back).setOnClickListener(v -> getFragmentManager().popBackStack());
        view.findViewById(R.id.btn_close).setOnClickListener(v -> getActivity().finish());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing argument keys fall back to an empty string, which skips the styling below and
        // loads an empty URL.
        String defaultSupportURL = getArguments().getString("defaultSupportURL", "");
        String backgroundColor = getArguments().getString("BACKGROUND_COLOR", "");
        String textColor = getArguments().getString("TEXT_COLOR", "");
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(defaultSupportURL);
        if (!TextUtils.isEmpty(textColor)) {
            // The text color tints both buttons' backgrounds with SRC_ATOP. Color.parseColor
            // throws IllegalArgumentException on a string it cannot parse, such as "blue1".
            view.findViewById(R.id.btn_back).getBackground().setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.SRC_ATOP);
            view.findViewById(R.id.btn_close).getBackground().setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.SRC_ATOP);
        }

        if (!TextUtils.isEmpty(backgroundColor)) {
            view.findViewById(R.id.action_bar).setBackgroundColor(Color.parseColor(backgroundColor));
        }
    }
}
