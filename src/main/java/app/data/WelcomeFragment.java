/*
 * Shows the terms of use and privacy policy. A checkbox enables the accept button. Accepting
 * stores the approval in preferences, tells the server when a client id exists, removes this
 * fragment and shows the activity's main menu group. Both links are built as HTML anchors from
 * string resources and made tappable.
 */
package app.data;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import emb.remuc.R;
import emb.remuc.Remuc;
import emb.remuc.RemucApp;

// Fragment for accepting the terms of use and privacy policy
public class WelcomeFragment extends Fragment
        implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    public Button acceptButton;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The accept button follows the checkbox and can be used only while the box is checked.
        acceptButton.setEnabled(isChecked);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The root view shares this listener, but onClick acts only on the accept button's id.
        rootView.setOnClickListener(this);
        acceptButton = rootView.findViewById(R.id.accept_tos_btn);
        acceptButton.setOnClickListener(this);

        TextView tv = rootView.findViewById(R.id.tos_and_pp_desc);
        String str = getResources().getString(R.string.tos_and_pp_desc);
        // Fills the placeholder in the description text with a contact address.
        str = str.replace("%email_addr", "info@app.example");
        tv.setText(str);

        tv = rootView.findViewById(R.id.pp_link);
        String linkHTML2 = "<a href=\"" + getResources().getString(R.string.pp_link) + "\">" + getResources().getString(R.string.privacy_policy) + "</a> ";
        tv.setText(Html.fromHtml(linkHTML2));
        // LinkMovementMethod makes the anchor respond to taps and open its target.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv = rootView.findViewById(R.id.tos_link);
        String linkHTML1 = "<a href=\"" + getResources().getString(R.string.tos_link) + "\">" + getResources().getString(R.string.terms_of_use) + "</a> ";
        tv.setText(Html.fromHtml(linkHTML1));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox cb = rootView.findViewById(R.id.tos_checkbox);
        cb.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.accept_tos_btn) {
            // Save in app preferences
            SharedPreferences prefs = requireActivity().getSharedPreferences("RemuPrefs", 0);
            // The approval is stored as "termsApproved" in the "RemuPrefs" preferences.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("termsApproved", true);
            // commit writes synchronously, so the flag is saved before the server message is
            // queued. That message is sent only when the device store holds a non-empty client id.
            editor.commit();

            // Inform the server about it
            if (((RemucApp) requireActivity().getApplicationContext()).deviceStore.getClientId().length() > 0)
                ((RemucApp) requireActivity().getApplicationContext()).client.enqueue(-1, -1, 29, "PRIVACY_POLICY", null);

            // The fragment removes itself, then shows the group_all menu items if the options menu
            // exists.
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();

            // The cast requires the hosting activity to be Remuc.
            Remuc app = (Remuc) requireActivity();
            Menu menu = app.optionsMenu;
            if (menu != null)
                menu.setGroupVisible(R.id.group_all, true);
        }

    }
}
