/*
 * Builds the info screen: it styles the labels and buttons, titles the toolbar, attaches the tips
 * list and runs a one-time in-app purchase and restore through a BillingProcessor. The processor
 * is created in onCreateView, and its callbacks are what set the shared Utils.activated flag, save
 * it to Utils.sharedPref under key_activated, and switch the purchase button to a greyed, disabled
 * "activated" state. readyToPurchase stays false until onBillingInitialized, and both the purchase
 * and restore buttons check it before touching the processor. The scroll position is stored in
 * Utils.infoScrollPosition on teardown and reapplied after onActivityCreated. onActivityResult
 * hands purchase results to the processor, and onDestroy releases it.
 */
package mitetec.sonostube.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import mitetec.sonostube.Model.TypefaceSpan;
import mitetec.sonostube.R;
import mitetec.sonostube.Option.OptionListAdapter;
import mitetec.sonostube.Utils;

public class InfoFragment extends Fragment {
    /**
     * Static, so every InfoFragment instance shares one processor, and each call to onCreateView
     * replaces it. isBasicOwned, onActivityResult and onDestroy all read whichever processor was
     * created last, and they treat null as not initialised.
     */
    private static BillingProcessor bp;

    /**
     * Built in onCreate and attached to the tips RecyclerView in onCreateView, so it outlives a
     * single view.
     */
    private OptionListAdapter tipListAdapter;
    /**
     * Its orientation is also passed to the divider decoration, so the dividers run across a
     * vertical list.
     */
    private LinearLayoutManager tipListLayoutManager;

    private ScrollView scrollView;
    /**
     * Becomes true only in onBillingInitialized, and nothing here sets it back to false. Until
     * then, both the purchase and restore buttons show an "Initializing billing" dialog instead of
     * querying the processor.
     */
    private boolean readyToPurchase;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. This one
     * only resets the fields to their empty state.
     */
    public InfoFragment() {
        tipListAdapter = null;
        tipListLayoutManager = null;
        scrollView = null;
        readyToPurchase = false;
    }

    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the adapter and layout manager already exist when
        // the RecyclerView is wired below.
        tipListLayoutManager = new LinearLayoutManager(getContext());
        tipListAdapter = new OptionListAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Asks for a stable layout that stays the same as system bars show or hide, and for
        // immersive behaviour while this view is visible.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        scrollView = (ScrollView) view.findViewById(R.id.info_scoll);

        TextView infoPurchaseLabel = (TextView) view.findViewById(R.id.info_purchase);
        TextView infoRestoreLabel = (TextView) view.findViewById(R.id.info_restore);
        TextView infoAppVersionLabel = (TextView) view.findViewById(R.id.info_app_version);
        TextView infoTipsLabel = (TextView) view.findViewById(R.id.info_tips);
        TextView infoContactUsLabel = (TextView) view.findViewById(R.id.info_contact_us);
        TextView infoOfficialWebsiteLabel = (TextView) view.findViewById(R.id.info_official_website);
        TextView infoPrivacyPolicyLabel = (TextView) view.findViewById(R.id.info_privacy_policy);
        infoPurchaseLabel.setTypeface(Utils.semiBoldPanton);
        infoRestoreLabel.setTypeface(Utils.semiBoldPanton);
        infoAppVersionLabel.setTypeface(Utils.semiBoldPanton);
        infoTipsLabel.setTypeface(Utils.semiBoldPanton);
        infoContactUsLabel.setTypeface(Utils.semiBoldPanton);
        infoOfficialWebsiteLabel.setTypeface(Utils.semiBoldPanton);
        infoPrivacyPolicyLabel.setTypeface(Utils.semiBoldPanton);

        final Button bnActivateBasic = (Button) view.findViewById(R.id.activate_basic);
        final TextView tvBasicPrice = (TextView) view.findViewById(R.id.basic_price);
        TextView tvBasicInfo = (TextView) view.findViewById(R.id.basic_info);
        Button bnRestore = (Button) view.findViewById(R.id.restore);
        TextView restoreInfo = (TextView) view.findViewById(R.id.restore_free);
        TextView appVer = (TextView) view.findViewById(R.id.app_version);
        Button bnContactUs = (Button) view.findViewById(R.id.contact_us);
        Button bnOfficialWebsite = (Button) view.findViewById(R.id.official_website);
        Button bnPrivacyPolicy = (Button) view.findViewById(R.id.privacy_policy);
        bnActivateBasic.setTypeface(Utils.regularPanton);
        tvBasicPrice.setTypeface(Utils.lightPanton);
        tvBasicInfo.setTypeface(Utils.lightPanton);
        bnRestore.setTypeface(Utils.regularPanton);
        restoreInfo.setTypeface(Utils.lightPanton);
        appVer.setTypeface(Utils.regularPanton);
        bnContactUs.setTypeface(Utils.regularPanton);
        bnOfficialWebsite.setTypeface(Utils.regularPanton);
        bnPrivacyPolicy.setTypeface(Utils.regularPanton);

        final ProgressBar pbPrice = (ProgressBar) view.findViewById(R.id.price_load);

        // If Utils.appVer has not been filled in, the text from the layout stays on screen.
        if (Utils.appVer != null) {
            appVer.setText(Utils.appVer);
        }

        Toolbar toolbar_info = (Toolbar) view.findViewById(R.id.info_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The toolbar must become the support action bar before getSupportActionBar is called
            // below, or the title would go to a different bar.
            activity.setSupportActionBar(toolbar_info);
        }
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            SpannableString myString = new SpannableString("Info");
            // The span runs from 0 to the string's length (4 for "Info"), so the whole title is
            // drawn in the bold font.
            myString.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, myString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(myString);
        }

        RecyclerView tipsRecyclerView = (RecyclerView) view.findViewById(R.id.tips_list);
        // The list's own size does not depend on its contents, which lets the RecyclerView skip
        // re-measuring itself when items change.
        tipsRecyclerView.setHasFixedSize(true);
        tipsRecyclerView.setLayoutManager(tipListLayoutManager);
        tipsRecyclerView.setAdapter(tipListAdapter);
        tipsRecyclerView.addItemDecoration(new DividerItemDecoration(tipsRecyclerView.getContext(), tipListLayoutManager.getOrientation()));

        // The price spinner stays visible until onBillingInitialized or onBillingError hides it.
        // Between those points the price label has no value yet.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                pbPrice.setVisibility(View.VISIBLE);
            }
        });

        // The callbacks below fire asynchronously after construction. They capture the final
        // button, price label and spinner from this view, and they update those widgets through
        // runOnUiThread.
        bp = new BillingProcessor(getActivity(), "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID",
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                        // Only the basic-functions product unlocks the app. Purchases of any other
                        // product id are ignored.
                        if (productId.equals("mitetec.sonostube.basicfunctions")) {
                            Utils.activated = true;
                            // The flag is saved to preferences as well as set in memory, so the
                            // activated state outlives the process. apply() writes it in the
                            // background.
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                            editor.apply();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    bnActivateBasic.setTextColor(getResources().getColor(R.color.grey));
                                    bnActivateBasic.setEnabled(false);
                                    tvBasicPrice.setText(R.string.activated);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        // Both checks must pass. An empty owned list short-circuits, so
                        // isPurchased is only asked when at least one product is owned.
                        if (bp.listOwnedProducts().size() > 0 && bp.isPurchased("mitetec.sonostube.basicfunctions")) {
                            Utils.activated = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                            editor.apply();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    bnActivateBasic.setTextColor(getResources().getColor(R.color.grey));
                                    bnActivateBasic.setEnabled(false);
                                    tvBasicPrice.setText(R.string.activated);
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingError(int errorCode, @Nullable Throwable error) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                pbPrice.setVisibility(View.GONE);
                            }
                        });

                        // Activation from an error path requires error code 0 or 7 and also a
                        // fresh ownership check through isBasicOwned, so an error alone never
                        // unlocks anything.
                        if ((errorCode == 0 || errorCode == 7) && isBasicOwned()) {
                            Utils.activated = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                            editor.apply();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    bnActivateBasic.setTextColor(getResources().getColor(R.color.grey));
                                    bnActivateBasic.setEnabled(false);
                                    tvBasicPrice.setText(R.string.activated);
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingInitialized() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                pbPrice.setVisibility(View.GONE);
                            }
                        });

                        // This is set before the branch, so the purchase and restore buttons work
                        // whether or not the app is already activated.
                        readyToPurchase = true;

                        if (Utils.activated) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    bnActivateBasic.setTextColor(getResources().getColor(R.color.grey));
                                    bnActivateBasic.setEnabled(false);
                                    tvBasicPrice.setText(R.string.activated);
                                }
                            });
                        } else {
                            // The listing details are fetched here and only read inside the
                            // runnable. The price text comes from the store listing rather than
                            // from a fixed string.
                            final SkuDetails skuDetails = bp.getPurchaseListingDetails("mitetec.sonostube.basicfunctions");

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    bnActivateBasic.setEnabled(true);
                                    tvBasicPrice.setText(skuDetails.priceText);
                                    // Owned purchases are reloaded after the price is shown. A
                                    // later restore tap can then check isPurchased against that
                                    // refreshed state.
                                    bp.loadOwnedPurchasesFromGoogle();
                                }
                            });
                        }
                    }
                });

        // basic button
        bnActivateBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readyToPurchase) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // With autoDismiss(false), the dialog stays open until the positive
                            // callback calls dismiss itself.
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.app_name)
                                    .content("Initializing billing. Please try again later.")
                                    .positiveText("OK").autoDismiss(false)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // Both the billing service and one-time purchases must be supported before
                    // purchase is called. Its result comes back through onActivityResult and
                    // handleActivityResult to onProductPurchased.
                    boolean iabServiceAvailable = BillingProcessor.isIabServiceAvailable(getActivity());
                    boolean onetimePurchaseSupported = bp.isOneTimePurchaseSupported();
                    if (iabServiceAvailable && onetimePurchaseSupported) {
                        bp.purchase(getActivity(), "mitetec.sonostube.basicfunctions");
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.app_name)
                                        .content("Google Play Store may be not supported")
                                        .positiveText("OK").autoDismiss(false)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }
            }
        });

        // restore button
        bnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the app is already activated, the restore button only refreshes the button
                // state and shows the toast, without asking the processor anything.
                if (Utils.activated) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            bnActivateBasic.setTextColor(getResources().getColor(R.color.grey));
                            bnActivateBasic.setEnabled(false);
                            tvBasicPrice.setText(R.string.activated);
                            Toast.makeText(getActivity(), "Purchases restored", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    if (!readyToPurchase) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.app_name)
                                        .content("Initializing billing. Please try again later.")
                                        .positiveText("OK").autoDismiss(false)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else {
                        // No reload of owned purchases is requested here, unlike in isBasicOwned.
                        // The answer depends on what the processor holds from its earlier loads,
                        // such as the one in onBillingInitialized.
                        if (bp.isPurchased("mitetec.sonostube.basicfunctions")) {
                            Utils.activated = true;
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                            editor.apply();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    bnActivateBasic.setTextColor(getResources().getColor(R.color.grey));
                                    bnActivateBasic.setEnabled(false);
                                    tvBasicPrice.setText(R.string.activated);
                                    Toast.makeText(getActivity(), "Purchases restored", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), "No purchases", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }
        });

        // contact us button
        bnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
                // subject and body come from Utils, and no recipient is given.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, Utils.emailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, Utils.emailBody);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Returns false when no processor has been created yet. Otherwise it reloads owned purchases
     * first, so the ownership check below uses current data.
     */
    private static boolean isBasicOwned() {
        if (bp == null) {
            return false;
        }
        bp.loadOwnedPurchasesFromGoogle();
        return bp.isPurchased("mitetec.sonostube.basicfunctions");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The x and y offsets are kept in the shared Utils array, so the next view of this screen
        // can return to the same spot.
        Utils.infoScrollPosition[0] = scrollView.getScrollX();
        Utils.infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The same offsets are also saved here, because onSaveInstanceState can run without the
        // view being destroyed, for example when the activity goes to the background.
        Utils.infoScrollPosition[0] = scrollView.getScrollX();
        Utils.infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The scroll is posted to run after the layout pass. Scrolling before the content is
        // measured would be clamped to zero.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(Utils.infoScrollPosition[0], Utils.infoScrollPosition[1]);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow. Only
        // results it does not consume go on to the default handler.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        // Releasing the processor ends its billing service connection when the fragment is
        // destroyed. Null is skipped for a fragment whose view was never created.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }
}
