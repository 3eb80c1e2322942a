/*
 * Shows every stored account as a row and gives the rows a token to work with. The token comes
 * from the launching intent, or else from the displayed account's saved token. The account list is
 * read from the indexed prefs through UserInflateAdapter.loadAccounts.
 */
package io.pridaza.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import io.pridaza.android.models.AccountsModel;

import java.util.List;

/**
 * The stored accounts, one swipeable row each (UserInflateAdapter). Login starts it with the token
 * of the account just logged in (extra "token"); AnalyticsActivity starts it for a result with
 * StartedFromAnalytics, and then the displayed account's token is used.
 */
public class AccountSelect extends AppCompatActivity {

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_select);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String token = getIntent().getStringExtra("token");
        // getStringExtra gives null when the intent has no "token" extra, and the fallback can
        // also be null if no display token was ever saved.
        if (token == null) {
            token = prefs.getString("SavedDisplayToken", null);
        }
        List<AccountsModel> accounts = UserInflateAdapter.loadAccounts(prefs, prefs.getInt("User_list_size", 0));
        ListView accountsList = (ListView) findViewById(R.id.accountsList);
        accountsList.setAdapter(new UserInflateAdapter(token, this, this, R.layout.account_row, accounts));
    }
}
