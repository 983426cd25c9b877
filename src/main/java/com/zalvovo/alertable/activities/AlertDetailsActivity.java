/*
 * Shows one alert in full: the header comes from the alert record, and the rest comes from its CAP
 * document, with its areas drawn on an embedded map. onCreate binds the views, sets up the map,
 * the audio player and the buttons, then calls bindViews, which finds the alert by the id in the
 * intent. bindCap is reached from the CapLoadedEvent handler, from onMapReady using the cached
 * CAP, and from a second bindViews after AlertsLoadedEvent, so it can run several times and clears
 * what an earlier run added. The fields alert, cap, googleMap and latLngBoundsBuilder are shared
 * by all of these paths. Drawing needs both a bound CAP and a ready map, and whichever arrives
 * last triggers it.
 */
package com.zalvovo.alertable.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import cdflynn.android.library.checkview.CheckView;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.adapters.ViewPagerAdapter;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.AlertCriteriaResponse;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.AlertCriteriaManager;
import com.zalvovo.alertable.managers.AlertFeedbackManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;
import com.zalvovo.alertable.managers.ReviewedAlertsManager;
import com.zalvovo.alertable.managers.StoreReviewPromptManager;
import com.zalvovo.alertable.utils.ColorUtils;
import com.zalvovo.alertable.utils.ImageMapper;
import com.zalvovo.alertable.utils.LabelProvider;
import com.zalvovo.alertable.utils.ResourceLabelProvider;
import com.zalvovo.alertable.utils.RoamingHelper;
import com.zalvovo.alertable.utils.ShareHelper;
import com.zalvovo.alertable.utils.StringUtils;
import com.zalvovo.alertable.utils.htmltags.HtmlTagHandler;
import com.zalvovo.alertable.utils.maps.TileProviderFactory;
import com.zalvovo.alertable.utils.maps.WMSTileProvider;
import com.zalvovo.alertable.views.EllipsizingTextView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.maps.android.SphericalUtil;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback to get the map from the fragment, and Handler.Callback so that
 * taps reported by the rich description's JavaScript bridge come back to the main thread through
 * the handler field.
 */
public class AlertDetailsActivity extends BaseActivity implements OnMapReadyCallback, Handler.Callback {

    /**
     * Key under which newIntent stores the alert id and bindViews reads it back. Only the id
     * travels, so the alert itself must still be held by the alerts manager when the screen is
     * built.
     */
    private static final String EXTRA_ALERT_ID = "alertId";
    /**
     * Message code that the JavaScript bridge posts to the handler and that handleMessage turns
     * into an onRichExpandClick call.
     */
    private static final int CLICK_ON_WEBVIEW = 1;
    /**
     * Z-index given to every polygon drawn by addJtsPolygon, which lifts them above map overlays
     * left at the Maps default of 0, such as the circles and ground overlays added here.
     */
    private static final int POLYGON_ZINDEX = 3;
    /**
     * Collapsed height of the rich description, used directly as a layout height, so it counts raw
     * pixels and is not scaled by screen density.
     */
    public static final int richDescriptionCollapsedHeight = 258;

    @BindView(R.id.transparent_image)
    ImageView transparentImage;
    @BindView(R.id.map_layout)
    ViewGroup mapHolder;
    @BindView(R.id.icon)
    ImageView iconView;
    @BindView(R.id.level)
    TextView levelView;
    @BindView(R.id.icon_group)
    ViewGroup iconGroup;
    @BindView(R.id.date)
    TextView dateView;
    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.issuer)
    TextView issuerView;
    @BindView(R.id.areas)
    TextView areasView;
    @BindView(R.id.applies_to_locations)
    TextView appliesToLocationsView;
    @BindView(R.id.roaming)
    TextView roamingView;
    @BindView(R.id.wireless)
    TextView wireless;
    @BindView(R.id.description_header)
    TextView descriptionHeaderView;
    @BindView(R.id.description)
    EllipsizingTextView descriptionView;
    @BindView(R.id.rich_description)
    WebView richDescriptionView;
    @BindView(R.id.expand)
    ImageView expandView;
    @BindView(R.id.description_expand_label)
    TextView descriptionExpandLabel;
    @BindView(R.id.description_collapse_label)
    TextView descriptionCollapseLabel;
    @BindView(R.id.collapse_space)
    Space collapseSpace;
    @BindView(R.id.affected_areas_header)
    TextView affectedAreasHeaderView;
    @BindView(R.id.affected_areas)
    EllipsizingTextView affectedAreasView;
    @BindView(R.id.affected_areas_expand)
    ImageView affectedAreasExpandView;
    @BindView(R.id.affected_areas_expand_label)
    TextView affectedAreasExpandLabel;
    @BindView(R.id.affected_areas_collapse_label)
    TextView affectedAreasCollapseLabel;
    @BindView(R.id.affected_areas_collapse_space)
    Space affectedAreasCollapseSpace;
    @BindView(R.id.affected_areas_group)
    ViewGroup affectedAreasGroup;
    @BindView(R.id.safety_instructions_header)
    TextView safetyInstructionsHeaderView;
    @BindView(R.id.safety_instructions)
    TextView safetyInstructionsView;
    @BindView(R.id.rich_instructions)
    WebView richInstructionsView;

    @BindView(R.id.radar_toggle)
    protected CompoundButton radarToggle;
    @BindView(R.id.alert_details_group)
    LinearLayout alertDetailsViewGroup;
    @BindView(R.id.scroll_view)
    ScrollView scrollView;
    @BindView(R.id.language_only)
    TextView languageOnlyView;
    @BindView(R.id.about_wireless)
    LinearLayout aboutWireless;
    @BindView(R.id.about_wireless_header)
    TextView aboutWirelessHeader;
    @BindView(R.id.about_wireless_content)
    TextView aboutWirelessContent;
    @BindView(R.id.about_roaming)
    ViewGroup aboutRoamingView;
    @BindView(R.id.about_roaming_title)
    TextView aboutRoamingTitleView;
    @BindView(R.id.about_roaming_body)
    TextView aboutRoamingBodyView;
    @BindView(R.id.alert_criteria)
    LinearLayout alertCriteria;
    @BindView(R.id.alert_criteria_source)
    TextView alertCriteriaSource;
    @BindView(R.id.alert_criteria_title)
    TextView alertCriteriaTitle;
    @BindView(R.id.alert_criteria_content)
    TextView alertCriteriaContent;
    @BindView(R.id.logo_layout)
    LinearLayout logoLayout;
    @BindView(R.id.image_carousel_layout)
    RelativeLayout imageCarouselLayout;
    @BindView(R.id.indicator_left_icon)
    ImageView imageCarouselLeftIndicator;
    @BindView(R.id.indicator_right_icon)
    ImageView imageCarouselRightIndicator;
    @BindView(R.id.image_carousel_indicator_layout)
    LinearLayout imageCarouselIndicatorLayout;
    @BindView(R.id.image_carousel_indicator)
    TabLayout imageCarouselIndicator;
    @BindView(R.id.image_carousel_overlay)
    LinearLayout imageCarouselOverlay;
    @BindView(R.id.image_carousel_pager)
    ViewPager imageCarouselPager;
    @BindView(R.id.image_carousel_caption)
    TextView imageCarouselCaption;
    @BindView(R.id.video_layout)
    LinearLayout videoLayout;
    @BindView(R.id.video_view)
    WebView videoView;
    @BindView(R.id.audio_player_view)
    PlayerView audioPlayerView;
    @BindView(R.id.resources_layout)
    LinearLayout resourcesLayout;
    @BindView(R.id.images_layout)
    LinearLayout imagesLayout;
    @BindView(R.id.attachments_layout)
    LinearLayout attachmentsLayout;
    @BindView(R.id.feedback)
    LinearLayout feedbackLayout;
    @BindView(R.id.feedback_reply)
    TextView feedbackReplyView;
    @BindView(R.id.feedback_header)
    TextView feedbackHeader;
    @BindView(R.id.feedback_bottom_sheet_layout)
    LinearLayout feedbackBottomSheet;
    @BindView(R.id.advisory_setting_bottom_sheet_layout)
    LinearLayout advisorySettingBottomSheet;
    @BindView(R.id.bottom_sheet_spacer)
    Space bottomSheetSpacer;
    @BindView(R.id.advisory_setting_yes)
    Button advisorySettingYesButton;
    @BindView(R.id.advisory_setting_no)
    Button advisorySettingNoButton;
    @BindView(R.id.advisory_setting_prompt)
    TextView advisorySettingPrompt;
    @BindView(R.id.advisory_setting_button_layout)
    LinearLayout advisorySettingButtonLayout;
    @BindView(R.id.turn_back_on_in_settings)
    TextView turnBackOnInSettings;
    @BindView(R.id.feedback_checkmark)
    CheckView feedbackCheckmark;
    @BindView(R.id.confirm_button)
    Button confirmButton;

    @BindView(R.id.poll_request)
    LinearLayout pollRequestLayout;
    @BindView(R.id.poll_title)
    TextView pollTitle;
    @BindView(R.id.poll_button_0)
    Button pollButton0;
    @BindView(R.id.poll_button_1)
    Button pollButton1;
    @BindView(R.id.poll_button_2)
    Button pollButton2;
    @BindView(R.id.poll_button_3)
    Button pollButton3;
    @BindView(R.id.poll_button_4)
    Button pollButton4;

    /**
     * Filled in onCreate in the fixed order 0 to 4, so a button's index in this list is the index
     * of the poll option it stands for. bindCap reads it with get(i) for each option, so a poll
     * may have at most five options.
     */
    private List<Button> pollButtons;

    @BindView(R.id.feedback_icon)
    ImageView feedbackIcon;

    /**
     * Time the feedback was recorded, set after a successful send, when the survey link is opened,
     * or from a stored receipt. showFeedbackResponse shows nothing while it is null.
     */
    private Date confirmedDate;
    /**
     * Stays null when the alerts manager has no alert with the intent's id; bindViews then returns
     * early and nothing from the CAP is bound.
     */
    private AlertsResponse.Alert alert;
    /**
     * Set by bindCap only after the CAP has an info block for this alert. Feedback clicks, sharing
     * and showFeedbackResponse read their data from it.
     */
    private CapResponse cap;
    /**
     * Null until onMapReady; the drawing methods return early while it is unset.
     */
    private GoogleMap googleMap;
    /**
     * Set back to null each time googleMap.clear() removes every overlay, so that onRadarToggled
     * adds a new radar layer rather than toggling one that is gone.
     */
    private TileOverlay radarTileOverlay;
    /**
     * Built lazily once by getRadarTileOverlayOptions and reused for every radar layer added after
     * a map clear.
     */
    private TileOverlayOptions radarTileOverlayOptions;
    /**
     * Recreated on each setupPolygonsForCap call. Polygon points, circle corners and epicenter
     * corners are added to it, and the camera is then fitted to the result.
     */
    private LatLngBounds.Builder latLngBoundsBuilder;
    /**
     * Affected-area names shown comma-joined when collapsed and one per line when expanded;
     * onAffectedAreasExpandClick switches between the two joins.
     */
    private List<String> affectedAreasList;
    /**
     * The affected-areas layout listener from the latest bind, kept so that the next bind can
     * remove it before adding a new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener affectedAreasLayoutListener;
    private SimpleExoPlayer audioPlayer;
    /**
     * Assigned only at the end of onCreate. The click listeners registered earlier log through it,
     * which works because clicks can only arrive after onCreate has returned.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Captions in the same order as the carousel image URLs collected in bindCap; the page
     * listener indexes it by page position.
     */
    List<String> imageCaptions;

    /**
     * Shared by the plain and rich description toggles, because only one of the two views is
     * visible for a given CAP.
     */
    private boolean descriptionExpanded = false;
    /**
     * Becomes true the first time the rich description is measured taller than the collapsed
     * height and clipped. onRichExpandClick ignores clicks until then, and the layout listener
     * then stops acting.
     */
    private boolean richDescriptionHeightSet = false;
    private boolean affectedAreasExpanded = false;
    /**
     * Number of onUserInteraction calls since the screen was created or restarted. The leave, back
     * and home handlers use it to take back the review-prompt credit given for the first
     * interaction.
     */
    private int interactionCount = 0;
    /**
     * Put in front of the rich description HTML. Its relative script src resolves against the
     * asset base URL passed to loadDataWithBaseURL, and the loaded script is what onPageFinished
     * calls to turn plain text into links.
     */
    private String richDescriptionStyle = "<script type=\"text/javascript\" src=\"Autolinker.min.js\"></script><style type='text/css'>body { font: -apple-system-body; font-size: 1rem; color: #757575; margin: 0; }</style>";
    private String richInstructionsStyle = "<script type=\"text/javascript\" src=\"Autolinker.min.js\"></script><style type='text/css'>body { font: -apple-system-body; font-size: 1rem; color: #757575; margin: 0; }ul, ol { padding-inline-start: 1em; }li { padding-top: 0.5em; padding-bottom: 0.5em; }</style>";
    /**
     * Wraps only the rich description. The onclick calls the bridge object that bindCap registers
     * under the name richContent, so a tap anywhere in the page toggles the description. The rich
     * instructions are loaded without this wrapper and do not react to taps.
     */
    private String richContentBodyStart = "<body onclick=\"richContent.performClick(this.value);\">";
    private String richContentBodyEnd = "</body>";

    /**
     * Re-checks the plain description after every layout, because the line count and ellipsis
     * state are known only once the text is laid out. For example, three lines that fit hide the
     * arrow and show the spacer instead, while five lines cut short by the ellipsis show the arrow
     * and the expand label.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Layout layout = descriptionView.getLayout();
            int lines = layout != null ? layout.getLineCount() : 0;

            // Because && binds tighter than ||, this reads as: laid out, and either at most five
            // lines with text cut off, or more than five lines (which can only happen once the
            // text is expanded).
            if (layout != null && (lines <= 5 && descriptionView.isEllipsized() || lines > 5)) {
                expandView.setVisibility(View.VISIBLE);
                // In the expanded state the text has more than five lines and no ellipsis, so the
                // arrow stays visible but the expand label is hidden; onExpandClick has already
                // shown the collapse label.
                if (descriptionView.isEllipsized()) {
                    descriptionExpandLabel.setVisibility(View.VISIBLE);
                } else {
                    descriptionExpandLabel.setVisibility(View.GONE);
                }
                collapseSpace.setVisibility(View.GONE);
                descriptionView.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                expandView.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                descriptionExpandLabel.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                descriptionCollapseLabel.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
            } else {
                expandView.setVisibility(View.GONE);
                collapseSpace.setVisibility(View.VISIBLE);
                descriptionView.setOnClickListener(null);
                expandView.setOnClickListener(null);
                descriptionExpandLabel.setOnClickListener(null);
                descriptionCollapseLabel.setOnClickListener(null);
            }
        }
    };

    /**
     * Waits for the WebView to report a height above zero. If that first height is over the
     * collapsed height, the view is clipped and the flag is set, after which this listener does
     * nothing. A shorter page does not set the flag, so the check runs again on later layouts in
     * case the content grows while it loads.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener onRichGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (richDescriptionHeightSet) {
                return;
            }

            int richDescriptionHeight = richDescriptionView.getHeight();

            if (richDescriptionHeight <= 0) {
                return;
            }

            ViewGroup.LayoutParams richDescriptionLayoutParams = richDescriptionView.getLayoutParams();

            if (richDescriptionHeight > richDescriptionCollapsedHeight) {
                expandView.setVisibility(View.VISIBLE);
                descriptionExpandLabel.setVisibility(View.VISIBLE);
                collapseSpace.setVisibility(View.GONE);
                richDescriptionLayoutParams.height = richDescriptionCollapsedHeight;
                richDescriptionView.setLayoutParams(richDescriptionLayoutParams);
                expandView.setOnClickListener(AlertDetailsActivity.this::onRichExpandClick);
                descriptionExpandLabel.setOnClickListener(AlertDetailsActivity.this::onRichExpandClick);
                descriptionCollapseLabel.setOnClickListener(AlertDetailsActivity.this::onRichExpandClick);
                // Clipping puts the view in its collapsed state, so the shared expanded flag has
                // to match it before the first toggle.
                descriptionExpanded = false;
                richDescriptionHeightSet = true;
            } else {
                expandView.setVisibility(View.GONE);
                descriptionExpandLabel.setVisibility(View.GONE);
                collapseSpace.setVisibility(View.VISIBLE);
                expandView.setOnClickListener(null);
                descriptionExpandLabel.setOnClickListener(null);
                descriptionCollapseLabel.setOnClickListener(null);
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there.
     * JavascriptInterface methods are called on a WebView background thread, which is why the
     * bridge posts to this handler instead of touching views itself.
     */
    private final Handler handler = new Handler(this);

    /**
     * Only the id is put in the intent, so the alert must be present in the alerts manager when
     * the new screen runs bindViews.
     */
    public static Intent newIntent(Context context, AlertsResponse.Alert alert) {
        Intent intent = new Intent(context, AlertDetailsActivity.class);
        intent.putExtra(EXTRA_ALERT_ID, alert.getId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new screen starts with no counted interactions, so the first touch earns the
        // review-prompt credit again.
        interactionCount = 0;
        setContentView(R.layout.activity_alert_details);
        // Must run before any bound view is used; it also connects the @OnCheckedChanged handler
        // of the radar toggle.
        ButterKnife.bind(this);

        ActionBar toolbar = getSupportActionBar();
        // Assumes the theme supplies an action bar, since the result is used without a null check.
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setHomeActionContentDescription(R.string.content_description_back_to_main);

        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        // onMapReady is called later, so the bindViews call below runs before a map exists and
        // polygon drawing waits for onMapReady.
        mapFragment.getMapAsync(this);

        // On a fresh screen cap is still null here, so this fills only the alert header; the
        // CAP-based sections are filled later by bindCap.
        bindViews();

        //  Lets the map receive drag gestures inside the ScrollView
        transparentImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false on down and move passes the touch on to the map below this
                // transparent image, while the disallow flag stops the scroll view from taking
                // over the drag.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    // Repeated on every move so that the scroll view keeps leaving the gesture to
                    // the map for its whole length.
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });

        // Sets the starting connectivity notice; onConnectionChangedEvent updates it when the
        // connection changes.
        if (isNetworkAvailable()) {
            hideSnackBar();
        } else {
            showSnackBar(getString(R.string.no_connection_message_details));
        }

        // Asks the review manager whether to show its prompt on this visit; interaction counts
        // reported later in this class feed the same manager.
        StoreReviewPromptManager.getInstance(this).promptForReview(this);

        // One player per screen: bindCap prepares it with an audio resource, onStop pauses it, and
        // onDestroy releases it.
        audioPlayer = new SimpleExoPlayer.Builder(this).build();
        audioPlayerView.setPlayer(audioPlayer);

        // With the map not ready yet, the checked-change callback this may trigger only saves the
        // preference. onMapReady later adds the radar layer if the toggle is on.
        radarToggle.setChecked(PrefsManager.getInstance().getDetailsRadarVisible());

        confirmButton.setOnClickListener(this::feedbackButtonOnClick);

        // The No answer turns off the filter type of this alert's event code in the stored filter
        // preferences, saves them locally and remotely, and records the answer so that
        // showAdvisorySettingBottomSheet does not ask again. It then swaps the prompt for a
        // message pointing to Settings.
        advisorySettingNoButton.setOnClickListener(v -> {
            PrefsManager prefsManager = PrefsManager.getInstance();
            List<FilterPreference> filterTypePreferences = prefsManager.getAllFilterTypePreferences();
            String filterTypeResponse = PrefsManager.getFilterTypeForEventCode(alert.getCode());
            // Only the first preference whose code matches is replaced with a disabled copy. If
            // none matches, the list is saved unchanged.
            for (int i = 0; i < filterTypePreferences.size(); i++) {
                FilterPreference filterTypePreference = filterTypePreferences.get(i);
                if (filterTypePreference.code.equals(filterTypeResponse)) {
                    FilterPreference updatedFilterTypePreference = new FilterPreference(filterTypeResponse, false);
                    filterTypePreferences.set(i, updatedFilterTypePreference);
                    break;
                }
            }
            prefsManager.saveFilterTypePreferences(filterTypePreferences);
            RemotePrefsManager.getInstance().saveRemotePreferences();
            // The stored answer is keyed by filter type, which is the same key
            // showAdvisorySettingBottomSheet looks up to decide whether the prompt was already
            // answered.
            filterTypeResponse = PrefsManager.getFilterTypeForEventCode(alert.getCode());
            PrefsManager.getInstance().saveAdvisorySettingResponse(filterTypeResponse);
            String filterLabel = PrefsManager.getFilterLabelForEventCode(alert.getCode(), Globals.getPreferredLanguage());
            // Without a label for the filter, the preference still changes, but the prompt and its
            // buttons stay on screen.
            if (filterLabel != null) {
                String prefixText = getString(R.string.advisory_type_no_prefix);
                String suffixText = getString(R.string.advisory_type_no_suffix);
                String settingsText = getString(R.string.title_settings);
                SpannableString spannableString = new SpannableString(filterLabel);
                // The filter label is bolded, and the Settings word is bolded and tinted with the
                // accent color so it reads as the tappable part.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
                SpannableString settingsSpannableString = new SpannableString(settingsText);
                settingsSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, settingsSpannableString.length(), 0);
                settingsSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightAccentColor)), 0, settingsSpannableString.length(), 0);
                turnBackOnInSettings.append(prefixText);
                turnBackOnInSettings.append(spannableString);
                turnBackOnInSettings.append(suffixText);
                turnBackOnInSettings.append(settingsSpannableString);
                advisorySettingButtonLayout.setVisibility(View.GONE);
                advisorySettingPrompt.setVisibility(View.GONE);
                turnBackOnInSettings.setVisibility(View.VISIBLE);
            }
            Bundle bundle = new Bundle();
            bundle.putString("FilterType", filterTypeResponse);
            mFirebaseAnalytics.logEvent("Advisory_Type_CTA_No", bundle);
        });

        // The Yes answer only hides the sheet and records the answer under the filter type; the
        // filter preferences stay as they are.
        advisorySettingYesButton.setOnClickListener(v -> {
            showAdvisorySettingBottomSheet(false);
            String filterTypeResponse = PrefsManager.getFilterTypeForEventCode(alert.getCode());
            PrefsManager.getInstance().saveAdvisorySettingResponse(filterTypeResponse);
            Bundle bundle = new Bundle();
            bundle.putString("FilterType", filterTypeResponse);
            mFirebaseAnalytics.logEvent("Advisory_Type_CTA_Yes", bundle);
        });

        // Opens the main screen with two boolean extras for it to act on, clearing activities
        // above it in the task, and closes this screen with a fade.
        turnBackOnInSettings.setOnClickListener(v -> {
            Intent homeIntent = new Intent(AlertDetailsActivity.this, MainActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.putExtra("goToSettings", true);
            homeIntent.putExtra("goToAlertFilters", true);
            startActivity(homeIntent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            EventBus.getDefault().unregister(this);
        });

        // The order here fixes the mapping from button to poll option index used by
        // feedbackButtonOnClick and bindCap.
        pollButtons = new ArrayList<>();
        pollButtons.add(pollButton0);
        pollButtons.add(pollButton1);
        pollButtons.add(pollButton2);
        pollButtons.add(pollButton3);
        pollButtons.add(pollButton4);

        for (Button pollButton : pollButtons) {
            pollButton.setOnClickListener(this::feedbackButtonOnClick);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
    }

    /**
     * Events are received only between onStart and onStop. Alerts are fetched only if the manager
     * is neither loading nor has requested them, which avoids a second request; a finished fetch
     * arrives as an AlertsLoadedEvent and rebinds the screen.
     */
    @Override
    public void onStart() {

        super.onStart();
        EventBus.getDefault().register(this);

        // Starting again resets the count, so a returning visit can earn the first-interaction
        // credit once more.
        interactionCount = 0;

        if (AlertableApp.getAlertsManager().isLoadingAlerts || AlertableApp.getAlertsManager().hasRequestedAlerts) {
            return;
        }

        AlertableApp.getAlertsManager().fetchAlerts();
    }

    /**
     * The audio is paused rather than released, so it can continue if the screen comes back; the
     * player is released in onDestroy.
     */
    @Override
    public void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);

        if (audioPlayer != null) {
            audioPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Three cases, checked in this order. A survey link wins: the receipt is stored at once and
     * the link opens in another app, with no server call. Otherwise a receipt URL or poll needs an
     * FCM token, and a request is sent to that URL. If neither applies, for example because there
     * is no token, nothing is sent and only the analytics event is logged, with an empty type.
     */
    public void feedbackButtonOnClick(View view) {

        // May be null before the app has registered for messaging; the receipt and poll paths are
        // then skipped.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        AlertFeedbackManager alertFeedbackManager = AlertFeedbackManager.getInstance();
        // Relies on cap being bound; the buttons that call this are only made visible by bindCap
        // after it sets cap.
        String receiptUrl = cap.alert.getInfo(alert).getReceiptURL();
        String feedbackLinkUrl = cap.alert.getInfo(alert).getFeedbackLinkURL();
        CapResponse.PollRequest pollRequest = cap.alert.getInfo(alert).getPollRequest();

        String logEventFeedbackType = "";

        if (feedbackLinkUrl != null) {
            confirmedDate = new Date();
            alertFeedbackManager.saveReceipt(alert.getIdentifier());
            showFeedbackBottomSheet(false);
            showFeedbackResponse(true);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackLinkUrl));
            startActivity(intent);
            logEventFeedbackType = "survey";
        } else if ((receiptUrl != null || pollRequest != null) && fcmToken != null) {
            String url;

            if (pollRequest != null) {
                // For example, a poll link L, token T and the third button give L?reg_id=T&option=
                // followed by the id of the third option. The option is only added when that many
                // options exist.
                url = pollRequest.link + "?reg_id=" + fcmToken;
                int i = pollButtons.indexOf(view);
                if (pollRequest.options.size() > i) {
                    url += "&option=" + pollRequest.options.get(i).id;
                }
                logEventFeedbackType = "poll";
            } else {
                url = receiptUrl + "?reg_id=" + fcmToken;
                logEventFeedbackType = "confirm";
            }

            // Sent asynchronously; Retrofit on Android delivers these callbacks on the main
            // thread, which is why they can update views directly.
            ApiManager.getInstance().getService().receiptRequest(url).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // A reply the server did not accept is neither saved nor shown as sent, so
                    // the buttons stay for another try.
                    if (!response.isSuccessful()) {
                        Toast.makeText(AlertDetailsActivity.this, R.string.feedback_not_sent, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The receipt is stored only after the server accepts the reply, so a failed
                    // send leaves the alert unanswered.
                    alertFeedbackManager.saveReceipt(alert.getIdentifier());

                    confirmedDate = new Date();

                    if (pollRequest != null) {
                        // The stored poll answer is the button's visible text, not the option id,
                        // and showFeedbackResponse shows it back word for word.
                        String answer = ((Button) view).getText().toString();
                        alertFeedbackManager.savePollResponse(alert.getIdentifier(), answer);
                        for (Button button : pollButtons) {
                            button.setVisibility(View.GONE);
                        }
                    } else {
                        confirmButton.setVisibility(View.GONE);
                    }

                    // The buttons were just set to GONE, but no layout has run yet, so getHeight
                    // still returns the earlier height. Fixing the sheet to that height keeps it
                    // from shrinking while the checkmark animates.
                    int height = feedbackBottomSheet.getHeight();
                    ViewGroup.LayoutParams feedbackBottomSheetLayoutParams = feedbackBottomSheet.getLayoutParams();
                    feedbackBottomSheetLayoutParams.height = height;
                    feedbackBottomSheet.setLayoutParams(feedbackBottomSheetLayoutParams);

                    feedbackCheckmark.setVisibility(View.VISIBLE);
                    feedbackCheckmark.check();
                    // The 900 ms delay leaves time for the checkmark animation before the sheet
                    // hides.
                    feedbackBottomSheet.postDelayed(() -> {
                        showFeedbackBottomSheet(false);
                    }, 900);

                    showFeedbackResponse(true);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d("AlertDetailsActivity", "Callback<ResponseBody> onFailure: " + t.getMessage());
                    Toast.makeText(AlertDetailsActivity.this, R.string.feedback_not_sent, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Logged for every click, including clicks where no request was made.
        Bundle bundle = new Bundle();
        bundle.putString("FeedbackType", logEventFeedbackType);
        mFirebaseAnalytics.logEvent("Alert_Feedback_Response", bundle);
    }

    /**
     * 1000 lines acts as no limit when expanded. Collapsing goes back to five, the same threshold
     * that bindCap and the layout listener use.
     */
    void onExpandClick(View view) {

        if (!descriptionExpanded) {
            descriptionView.setMaxLines(1000);
            expandView.setImageResource(R.drawable.ic_expand_less_black_24dp);
            expandView.setContentDescription(getString(R.string.less_information_content_description));
            descriptionExpandLabel.setVisibility(View.GONE);
            descriptionCollapseLabel.setVisibility(View.VISIBLE);
            descriptionExpanded = true;
        } else {
            descriptionView.setMaxLines(5);
            expandView.setImageResource(R.drawable.ic_expand_more_black_24dp);
            expandView.setContentDescription(getString(R.string.more_information_content_description));
            descriptionExpandLabel.setVisibility(View.VISIBLE);
            descriptionCollapseLabel.setVisibility(View.GONE);
            descriptionExpanded = false;
        }
    }

    /**
     * Ignores clicks until the layout listener has clipped the page, because a page short enough
     * to fit has nothing to expand. It then switches between WRAP_CONTENT and the collapsed pixel
     * height.
     */
    void onRichExpandClick(View view) {

        if (!richDescriptionHeightSet) {
            return;
        }

        ViewGroup.LayoutParams richDescriptionLayoutParams = richDescriptionView.getLayoutParams();

        if (!descriptionExpanded) {
            richDescriptionLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            richDescriptionView.setLayoutParams(richDescriptionLayoutParams);
            expandView.setImageResource(R.drawable.ic_expand_less_black_24dp);
            expandView.setContentDescription(getString(R.string.less_information_content_description));
            descriptionExpandLabel.setVisibility(View.GONE);
            descriptionCollapseLabel.setVisibility(View.VISIBLE);
            descriptionExpanded = true;
        } else {
            richDescriptionLayoutParams.height = richDescriptionCollapsedHeight;
            richDescriptionView.setLayoutParams(richDescriptionLayoutParams);
            expandView.setImageResource(R.drawable.ic_expand_more_black_24dp);
            expandView.setContentDescription(getString(R.string.more_information_content_description));
            descriptionExpandLabel.setVisibility(View.VISIBLE);
            descriptionCollapseLabel.setVisibility(View.GONE);
            descriptionExpanded = false;
        }
    }

    /**
     * Besides the line limit, the text itself changes: one comma-joined line when collapsed, one
     * area per line when expanded.
     */
    void onAffectedAreasExpandClick(View view) {

        if (!affectedAreasExpanded) {
            affectedAreasView.setMaxLines(1000);
            affectedAreasExpandView.setImageResource(R.drawable.ic_expand_less_black_24dp);
            affectedAreasExpandView.setContentDescription(getString(R.string.less_information_content_description));
            affectedAreasExpanded = true;
            affectedAreasExpandLabel.setVisibility(View.GONE);
            affectedAreasCollapseLabel.setVisibility(View.VISIBLE);
            if (affectedAreasList != null) {
                affectedAreasView.setText(android.text.TextUtils.join("\n", affectedAreasList));
            }
        } else {
            affectedAreasView.setMaxLines(1);
            affectedAreasExpandView.setImageResource(R.drawable.ic_expand_more_black_24dp);
            affectedAreasExpandView.setContentDescription(getString(R.string.more_information_content_description));
            affectedAreasExpanded = false;
            affectedAreasExpandLabel.setVisibility(View.VISIBLE);
            affectedAreasCollapseLabel.setVisibility(View.GONE);
            if (affectedAreasList != null) {
                affectedAreasView.setText(android.text.TextUtils.join(", ", affectedAreasList));
            }
        }
    }

    /**
     * Can run again after an AlertsLoadedEvent, which refreshes the header from the reloaded
     * alert. Headers are taken from resources in the alert's own language rather than the app's,
     * and a notice shows when the two differ.
     */
    private void bindViews() {

        this.alert = AlertableApp.getAlertsManager().getAlertById(getIntent().getStringExtra(EXTRA_ALERT_ID));
        // No alert with that id means no header and no CAP binding; a later successful
        // AlertsLoadedEvent calls this again.
        if (this.alert == null) return;

        if (!this.alert.getAlertLanguage().equalsIgnoreCase(Globals.getPreferredLanguage())) {
            languageOnlyView.setVisibility(View.VISIBLE);
            descriptionHeaderView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.description));
            safetyInstructionsHeaderView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.safety_instructions));
        }

        // Both roaming views appear only when RoamingHelper says the alert is outside the home
        // province.
        roamingView.setVisibility(RoamingHelper.inHomeProvince(this.alert) ? View.GONE : View.VISIBLE);
        aboutRoamingView.setVisibility(RoamingHelper.inHomeProvince(this.alert) ? View.GONE : View.VISIBLE);

        roamingView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.roaming));
        aboutRoamingTitleView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.about_roaming_header));
        aboutRoamingBodyView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.about_roaming_content));

        titleView.setText(StringUtils.capitalizeWords(this.alert.getEvent()));
        DateTimeFormatter formatter;

        // The English type is checked first, so an ended alert shows the cancelled label even when
        // it has its own type text. Otherwise the alert's type is used, and the issued label is
        // the fallback when that is null.
        String typeText = StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.issued);
        if (this.alert.typeEn.equalsIgnoreCase("ended")) {
            typeText = StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.cancelled);
        } else if (this.alert.getType() != null) {
            typeText = this.alert.getType();
        }

        // The pattern comes from resources in the alert's language and is applied with that
        // language's locale in the device's time zone. The sent time is parsed as ISO zoned
        // date-time, so a time sent with offset -05:00 appears an hour later on a device in a
        // -04:00 zone.
        formatter = DateTimeFormatter.ofPattern(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.alert_date_format))
                .withZone(ZoneId.systemDefault()).withLocale(new Locale(this.alert.getAlertLanguage()));
        if (this.alert.sent != null) {
            dateView.setText(String.format("%s %s", typeText, formatter.format(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(this.alert.sent))));
        }

        issuerView.setText(String.format("%s %s", StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.sender_prefix), this.alert.getAuthor()));

        // The icon depends on the event code and on whether the alert is critical and active; the
        // group background uses the alert's own color.
        iconView.setImageResource(ImageMapper.getAlertResourceId(this, this.alert.getCode(), this.alert.isCritical(), this.alert.isActive()));
        iconGroup.setBackgroundColor(ImageMapper.getAlertImageBackgroundColor(this, this.alert));

        // Critical alerts get white level text. Otherwise admin messages get the system label,
        // advisory or information levels the advisory label, and any other level the test label,
        // all with black text.
        if (this.alert.isCritical()) {
            levelView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.icon_label_critical));
            levelView.setTextColor(getResources().getColor(R.color.white));

            setTitle(getString(R.string.critical_alert_title));
        } else {
            if (this.alert.isAdminMessage()) {
                levelView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.icon_label_system));
                setTitle(getString(R.string.system_alert_title));
            } else if (this.alert.level.equalsIgnoreCase("advisory") || this.alert.level.equalsIgnoreCase("information")) {
                levelView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.icon_label_advisory));
                setTitle(getString(R.string.advisory_alert_title));
            } else {
                levelView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.icon_label_test));
                setTitle(getString(R.string.test_alert_title));
            }

            levelView.setTextColor(getResources().getColor(R.color.black));
        }

        // On a second call the CAP bound earlier is applied again, so the CAP sections stay in
        // step with the refreshed alert.
        if (this.cap != null) {
            bindCap(this.cap);
        }
    }

    /**
     * CAP events can be for any alert, so ids are compared after trimming and ignoring case.
     * Nothing is bound before bindViews has found the alert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCapLoadedEvent(CapLoadedEvent event) {
        if (this.alert != null && event.getAlert().getId().trim().equalsIgnoreCase(this.alert.getId().trim())) {
            bindCap(event.getCapResponse());
        }
    }

    @Override
    protected void onDestroy() {
        // Released on every destroy, also for a configuration change, which makes new ones.
        if (videoView != null) videoView.destroy();
        if (audioPlayer != null) audioPlayer.release();

        super.onDestroy();
    }

    /**
     * Also called again by onConnectionChangedEvent with the same map, which resets the camera and
     * rebinds the cached CAP.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Enabling the location layer throws SecurityException without location permission; it is
        // caught so the map still works, just without the user's position.
        try {
            this.googleMap.setMyLocationEnabled(PrefsManager.getInstance().getFollowMe());
        } catch (SecurityException securityException) {
            // Location permission not granted
        }
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        //Set initial camera position over Canada
        double latitude = 55;
        double longitude = -96.280;
        float zoom = 3;
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(zoom).build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Earlier toggle callbacks found no map, so the radar layer is added here if the toggle is
        // on.
        if (radarToggle.isChecked()) onRadarToggled(true);

        if (this.alert != null) {
            // Uses a CAP the manager already holds. If none has loaded yet, onCapLoadedEvent binds
            // it later, and by then the map exists for drawing.
            CapResponse capResponse = AlertableApp.getAlertsManager().getCap(this.alert);
            if (capResponse != null) {
                bindCap(capResponse);
            }
        }
    }

    /**
     * Runs on the main thread. Returning true marks the message as handled; any other code is left
     * to the Handler's default handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CLICK_ON_WEBVIEW) {
            onRichExpandClick(richDescriptionView);
            return true;
        }

        return false;
    }

    /**
     * Fills in order: location name, description, affected areas and the user's matching
     * locations, instructions, map shapes, the wireless notice, feedback, alert criteria and
     * media, then marks the alert reviewed. It can run many times for one screen, so listeners and
     * added views from earlier runs are removed first.
     */
    private void bindCap(CapResponse capResponse) {

        CapResponse.CapInfo capInfo = capResponse.alert.getInfo(alert);
        // A CAP without any info block has nothing to show; the alert's own details stay.
        if (capInfo == null) {
            return;
        }
        // cap is set only once an info block exists, so code that reads cap.alert.getInfo(alert)
        // later gets a non-null info.
        this.cap = capResponse;
        String locationName = AlertableApp.getAlertsManager().getAlertLocationName(alert);

        areasView.setText(locationName);

        // A rich description takes priority over the plain one; with neither, a localized
        // placeholder appears in italics.
        String richDescription = capInfo.richDescription();
        if (richDescription != null && !richDescription.isEmpty()) {

            // JavaScript is needed both for the linking script and for the body onclick that calls
            // the bridge below.
            richDescriptionView.getSettings().setJavaScriptEnabled(true);
            richDescriptionView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void performClick(String argument) {
                    // Called on a WebView background thread, so only a message is posted, and the
                    // toggle runs later on the main thread.
                    handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 0);
                }
            }, "richContent");

            // After the first page load the script rewrites the body with links. The client is
            // then removed, so links tapped afterward are handed to another app by WebView's
            // default handling instead of loading in this small view, and later page loads do not
            // run the script again.
            richDescriptionView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // evaluateJavascript exists only from KitKat; older systems show the page
                    // without added links.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        richDescriptionView.evaluateJavascript("(function(){ document.body.innerHTML = Autolinker.link( document.body.innerHTML, { mention: 'twitter', hashtag: 'twitter' } ); })();",
                                s -> {
                                    richDescriptionView.setWebViewClient(null);
                                }
                        );
                    }
                }
            });
            // The asset-folder base URL lets the relative script path in the style header load
            // from the app's assets.
            richDescriptionView.loadDataWithBaseURL("file:///android_asset/", richDescriptionStyle + richContentBodyStart + richDescription + richContentBodyEnd, "text/html", "utf-8", null);

            descriptionView.setVisibility(View.GONE);
            richDescriptionView.setVisibility(View.VISIBLE);

            // The listener keeps running on every layout; once the page has been clipped, its flag
            // turns it into a no-op.
            ViewTreeObserver richDescriptionVTO = richDescriptionView.getViewTreeObserver();
            if (richDescriptionVTO != null) {
                richDescriptionVTO.addOnGlobalLayoutListener(getRichDescriptionOnGlobalLayoutListener());
            }
        } else if (capInfo.description != null && !capInfo.description.isEmpty()) {

            descriptionView.setVisibility(View.VISIBLE);
            richDescriptionView.setVisibility(View.GONE);

            // Every "###" is removed before Markdown parsing. Line breaks are then turned into
            // <br/> because Html.fromHtml would otherwise merge them, and a <br/> between
            // paragraphs is dropped to avoid a double gap. For example, "a\n\nb" renders to
            // "<p>a</p>\n<p>b</p>\n", which becomes "<p>a</p><p>b</p><br/>", and the trailing
            // break is trimmed afterward.
            Node node = Parser.builder().build().parse(capInfo.description.replaceAll("###", ""));

            HtmlRenderer renderer = HtmlRenderer.builder().build();
            String string = renderer.render(node);
            string = string.replaceAll("\n", "<br/>");
            string = string.replaceAll("</p><br/><p>", "</p><p>");

            descriptionView.setText(StringUtils.trimTrailingWhitespace(Html.fromHtml(string)));
            descriptionView.setMaxLines(5);

            // isEllipsized reflects the last layout, so right after new text it may be out of
            // date. The global layout listener below repeats the check once the text is laid out.
            if (descriptionView.isEllipsized()) {

                expandView.setVisibility(View.VISIBLE);
                descriptionExpandLabel.setVisibility(View.VISIBLE);
                collapseSpace.setVisibility(View.GONE);
                descriptionView.setOnClickListener(this::onExpandClick);
                expandView.setOnClickListener(this::onExpandClick);
                descriptionExpandLabel.setOnClickListener(this::onExpandClick);
                descriptionCollapseLabel.setOnClickListener(this::onExpandClick);
            } else {
                descriptionView.setOnClickListener(null);
                expandView.setOnClickListener(null);
                descriptionExpandLabel.setOnClickListener(null);
                descriptionCollapseLabel.setOnClickListener(null);
            }
            ViewTreeObserver vto = descriptionView.getViewTreeObserver();
            if (vto != null) {
                // Removed first, so binding again does not add it twice.
                vto.removeOnGlobalLayoutListener(onGlobalLayoutListener);
                vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
            }

            // Markdown that renders to nothing, such as text made only of removed markers, falls
            // back to the italic placeholder.
            if (descriptionView.getText().toString().isEmpty()) {
                descriptionView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.no_description_message));
                descriptionView.setTypeface(descriptionView.getTypeface(), Typeface.ITALIC);
            }
            // Links are added after the text is set, because Linkify works on the view's current
            // text.
            addAllLinks(descriptionView, null);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            richDescriptionView.setVisibility(View.GONE);

            descriptionView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.no_description_message));
            descriptionView.setTypeface(descriptionView.getTypeface(), Typeface.ITALIC);
        }

        if (capInfo.area == null || capInfo.area.isEmpty()) {
            affectedAreasGroup.setVisibility(View.GONE);
            appliesToLocationsView.setVisibility(View.GONE);
        } else {

            affectedAreasGroup.setVisibility(View.VISIBLE);

            // The header counts the CAP's area blocks, before the single-area split below, so one
            // block listing three places still shows a count of 1.
            affectedAreasHeaderView.setText(String.format(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.affected_areas), capInfo.area.size()));

            affectedAreasList = new ArrayList<>();
            List<AreaResponse.Geocode> alertGeocodes = new ArrayList<>();
            for (CapResponse.CapArea area : capInfo.area) {
                affectedAreasList.add(area.areaDesc);
                alertGeocodes.addAll(area.getGeocodes());
            }

            // A single area with no line breaks is split on ", " so each place becomes its own
            // entry. For example, "A, B, C" becomes A, B and C, shown comma-joined when collapsed
            // and one per line when expanded.
            if (affectedAreasList.size() == 1 && !affectedAreasList.get(0).contains("\n")) {
                affectedAreasList = Arrays.asList(affectedAreasList.get(0).split(", "));
            }
            affectedAreasView.setText(android.text.TextUtils.join(", ", affectedAreasList));
            affectedAreasView.setMaxLines(1);

            if (affectedAreasView.isEllipsized()) {

                affectedAreasExpandView.setVisibility(View.VISIBLE);
                affectedAreasExpandLabel.setVisibility(View.VISIBLE);
                affectedAreasCollapseSpace.setVisibility(View.GONE);
                affectedAreasView.setOnClickListener(this::onAffectedAreasExpandClick);
                affectedAreasExpandView.setOnClickListener(this::onAffectedAreasExpandClick);
                affectedAreasExpandLabel.setOnClickListener(this::onAffectedAreasExpandClick);
                affectedAreasCollapseLabel.setOnClickListener(this::onAffectedAreasExpandClick);
            } else {
                affectedAreasView.setOnClickListener(null);
                affectedAreasExpandView.setOnClickListener(null);
                affectedAreasExpandLabel.setOnClickListener(null);
                affectedAreasCollapseLabel.setOnClickListener(null);
            }

            ViewTreeObserver affectedAreasVto = affectedAreasView.getViewTreeObserver();
            if (affectedAreasVto != null) {
                // The listener of an earlier bind is replaced, so they don't pile up.
                affectedAreasVto.removeOnGlobalLayoutListener(affectedAreasLayoutListener);
                affectedAreasVto.addOnGlobalLayoutListener(affectedAreasLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Layout layout = affectedAreasView.getLayout();
                        int lines = layout != null ? layout.getLineCount() : 0;

                        if (layout != null && (lines <= 1 && affectedAreasView.isEllipsized() || lines > 1)) {
                            affectedAreasExpandView.setVisibility(View.VISIBLE);
                            if (affectedAreasView.isEllipsized()) {
                                affectedAreasExpandLabel.setVisibility(View.VISIBLE);
                            } else {
                                affectedAreasExpandLabel.setVisibility(View.GONE);
                            }
                            affectedAreasCollapseSpace.setVisibility(View.GONE);
                            affectedAreasView.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                            affectedAreasExpandView.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                            affectedAreasExpandLabel.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                            affectedAreasCollapseLabel.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                        } else {
                            affectedAreasExpandView.setVisibility(View.GONE);
                            affectedAreasCollapseSpace.setVisibility(View.VISIBLE);
                            affectedAreasView.setOnClickListener(null);
                            affectedAreasExpandView.setOnClickListener(null);
                            affectedAreasExpandLabel.setOnClickListener(null);
                            affectedAreasCollapseLabel.setOnClickListener(null);
                        }
                    }
                });
            }

            if (affectedAreasView.getText().toString().isEmpty()) {
                affectedAreasGroup.setVisibility(View.GONE);
            }

            // If the label provider cannot be built, the error is logged and it stays null.
            LabelProvider labelProvider = null;
            try {
                labelProvider = new ResourceLabelProvider(getResources());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A set, so a geocode shared by several areas is compared only once.
            Set<String> alertGeocodeSet = new HashSet<>();
            for (AreaResponse.Geocode alertGeocode : alertGeocodes) {
                alertGeocodeSet.add(alertGeocode.value);
            }

            List<UserLocation> userLocations = PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage()));
            Set<String> userLocationLabelSet = new HashSet<>();
            Set<String> userLocationSubTitleSet = new HashSet<>();
            int locationCount = 0;
            // A user location matches when any of its geocodes and any alert geocode are prefixes
            // of one another; for example, a saved "AB" matches an alert's "ABC" and the other way
            // round. Each matching pair adds the location's display text, so the sets remove
            // repeats.
            for (UserLocation ul : userLocations) {
                boolean locationAdded = false;
                for (String ulCode : ul.getGeocodes()) {
                    for (String acCode : alertGeocodeSet) {
                        if (acCode.startsWith(ulCode) || ulCode.startsWith(acCode)) {
                            locationAdded = true;
                            String locationLabel = ul.label;
                            // Display text falls back in steps: the location's own label, then the
                            // template label unless the template is "NONE", then its name plus
                            // subtitle with "Canada" removed and ", " turned into spaces.
                            if ((locationLabel == null || locationLabel.isEmpty())
                                    && !ul.templateLabel.equals("NONE")) {
                                locationLabel = labelProvider.getLabelByKey(ul.templateLabel).text;
                            }
                            if (locationLabel != null && !locationLabel.isEmpty()) {
                                userLocationLabelSet.add(locationLabel);
                            } else {
                                String subTitle = ul.getName();
                                if (ul.subTitle != null) {
                                    subTitle += " " + ul.subTitle.replace("Canada", "");
                                }
                                subTitle = subTitle.replaceAll(", ", " ").trim();
                                userLocationSubTitleSet.add(subTitle);
                            }
                        }
                    }
                }
                // Counts matching user locations, not distinct texts, so two locations with the
                // same label give a count of 2 but only one entry in the sets.
                if (locationAdded) {
                    locationCount++;
                }
            }

            // Labels come first and subtitles after, each group sorted alphabetically, so the
            // first names shown are the labels.
            List<String> userLocationLabels = new ArrayList<>(userLocationLabelSet);
            List<String> userLocationSubTitles = new ArrayList<>(userLocationSubTitleSet);
            Collections.sort(userLocationLabels);
            Collections.sort(userLocationSubTitles);
            List<String> userLocationLabelsAndLocationSubTitles = new ArrayList<>();
            userLocationLabelsAndLocationSubTitles.addAll(userLocationLabels);
            userLocationLabelsAndLocationSubTitles.addAll(userLocationSubTitles);

            String appliesToText = "";
            String appliesToOneLocation = getString(R.string.applies_to_one_location_format);
            String appliesToManyLocations = getString(R.string.applies_to_many_locations_format);
            String appliesToOneLocationOther = getString(R.string.applies_to_one_other_location_suffix);
            String appliesToManyLocationsOther = getString(R.string.applies_to_many_other_locations_format);

            // Worked cases: count 1 gives the one-location format with the first entry. Count 2
            // gives the many format with "A, B". Count 3 with three entries adds the one-other
            // suffix. Count 5 with five entries adds the other-locations format with 5 - 2 = 3.
            // When repeated texts leave fewer entries than the count, no other-locations suffix is
            // added.
            if (locationCount > 0) {
                if (locationCount == 1) {
                    appliesToText = String.format(appliesToOneLocation, userLocationLabelsAndLocationSubTitles.get(0));
                } else {
                    int nextIndex;
                    if (userLocationLabelsAndLocationSubTitles.size() > 1) {
                        appliesToText = String.format(appliesToManyLocations, userLocationLabelsAndLocationSubTitles.get(0) + ", " + userLocationLabelsAndLocationSubTitles.get(1));
                        nextIndex = 2;
                    } else {
                        appliesToText = String.format(appliesToManyLocations, userLocationLabelsAndLocationSubTitles.get(0));
                        nextIndex = 1;
                    }
                    if (locationCount == 3 && userLocationLabelsAndLocationSubTitles.size() == 3) {
                        appliesToText += appliesToOneLocationOther;
                    } else if (locationCount > 3 && userLocationLabelsAndLocationSubTitles.size() > 3) {
                        appliesToText += String.format(appliesToManyLocationsOther, locationCount - nextIndex);
                    }
                }
            }

            if (!appliesToText.isEmpty()) {
                appliesToLocationsView.setText(appliesToText);
                appliesToLocationsView.setVisibility(View.VISIBLE);
            } else {
                appliesToLocationsView.setVisibility(View.GONE);
            }
        }

        // Rich instructions take priority over plain ones; with neither, a localized placeholder
        // appears in italics.
        String plainInstructions = capInfo.instruction;
        String richInstructions = capInfo.richInstructions();
        if (richInstructions != null && !richInstructions.isEmpty()) {

            richInstructionsView.getSettings().setJavaScriptEnabled(true);
            richInstructionsView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        richInstructionsView.evaluateJavascript("(function(){ document.body.innerHTML = Autolinker.link( document.body.innerHTML, { mention: 'twitter', hashtag: 'twitter' } ); })();",
                                s -> {
                                    richInstructionsView.setWebViewClient(null);
                                }
                        );
                    }
                }
            });
            // Loaded without the click wrapper, so tapping the instructions does not toggle
            // anything.
            richInstructionsView.loadDataWithBaseURL("file:///android_asset/", richInstructionsStyle + richInstructions, "text/html", "utf-8", null);

            safetyInstructionsView.setVisibility(View.GONE);
            richInstructionsView.setVisibility(View.VISIBLE);
        } else if (plainInstructions != null && !plainInstructions.isEmpty()) {

            String correctedInstructions = StringUtils.formatInstructions(plainInstructions);
            // The code-block wrappers are removed so that the text renders as normal paragraphs
            // rather than as preformatted code.
            correctedInstructions = correctedInstructions.replace("<pre><code>", "");
            correctedInstructions = correctedInstructions.replace("</code></pre>", "");

            TextPaint textPaint = new TextPaint();
            HtmlTagHandler tagHandler = new HtmlTagHandler(this, textPaint);
            // Ordered list items are numbered with letters in this view.
            tagHandler.setUsesAlphaListItems(true);

            correctedInstructions = HtmlTagHandler.overrideTags(correctedInstructions);
            Spanned result = Html.fromHtml(correctedInstructions, null, tagHandler);

            SpannableString spannableString = new SpannableString(result);

            // Each blank-line pair gets a 10 sp span on its second newline, which shrinks
            // paragraph gaps. For "a\n\nb", the match covers indexes 1 to 3 and the span covers
            // index 2.
            Pattern pattern = Pattern.compile("\n\n");
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                spannableString.setSpan(new AbsoluteSizeSpan(10, true), matcher.start() + 1, matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            safetyInstructionsView.setText(spannableString);

            richInstructionsView.setVisibility(View.GONE);
            safetyInstructionsView.setVisibility(View.VISIBLE);
        } else {
            safetyInstructionsView.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.no_instructions_message) + "\n\n\n");
            safetyInstructionsView.setTypeface(safetyInstructionsView.getTypeface(), Typeface.ITALIC);

            richInstructionsView.setVisibility(View.GONE);
            safetyInstructionsView.setVisibility(View.VISIBLE);
        }

        // Also applied to the placeholder text; when the rich view is used, this text view is
        // hidden, so any links added there are not seen.
        addAllLinks(safetyInstructionsView, null);

        // Drawn after cap is set. Without a map yet this returns early, and onMapReady binds
        // again.
        setupPolygonsForCap(this.cap, alert);

        // Wireless alerts get an explanation, rendered from localized Markdown in the same way as
        // the criteria, plus an upper-case label near the header.
        if (capInfo.isWireless()) {
            Node contentNode = Parser.builder().build().parse(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.about_wireless_content));
            HtmlRenderer contentRenderer = HtmlRenderer.builder().build();
            TextPaint textPaint = new TextPaint();
            String contentHtml = contentRenderer.render(contentNode);
            contentHtml = HtmlTagHandler.overrideTags(contentHtml);
            Spanned contentResult = Html.fromHtml(contentHtml, null, new HtmlTagHandler(this, textPaint));
            SpannableString contentSpannableString = new SpannableString(contentResult);
            Pattern pattern = Pattern.compile("\n\n");
            Matcher matcher = pattern.matcher(contentResult);
            while (matcher.find()) {
                contentSpannableString.setSpan(new AbsoluteSizeSpan(10, true), matcher.start() + 1, matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            aboutWirelessContent.setText(contentSpannableString);

            Linkify.addLinks(aboutWirelessContent, Linkify.ALL);

            aboutWirelessHeader.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.about_wireless_header));

            aboutWireless.setVisibility(View.VISIBLE);
            wireless.setText(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.wireless_label).toUpperCase());
            wireless.setVisibility(View.VISIBLE);
        } else {
            aboutWireless.setVisibility(View.GONE);
            wireless.setVisibility(View.GONE);
        }

        // With no receipt URL, survey link or poll, the feedback parts are hidden. Advisory alerts
        // then get the advisory-setting sheet, shown after a one-second delay from a hidden start.
        String receiptUrl = capInfo.getReceiptURL();
        String feedbackLinkUrl = capInfo.getFeedbackLinkURL();
        CapResponse.PollRequest pollRequest = cap.alert.getInfo(alert).getPollRequest();

        if ((receiptUrl == null || receiptUrl.isEmpty()) &&
                (feedbackLinkUrl == null || feedbackLinkUrl.isEmpty()) &&
                (pollRequest == null)) {
            feedbackIcon.setVisibility(View.GONE);
            feedbackBottomSheet.setVisibility(View.GONE);
            showFeedbackResponse(false);
            if (this.alert.level.equalsIgnoreCase("advisory")) {
                BottomSheetBehavior acbs = BottomSheetBehavior.from(advisorySettingBottomSheet);
                acbs.setHideable(true);
                showAdvisorySettingBottomSheet(false);
                advisorySettingBottomSheet.postDelayed(() -> showAdvisorySettingBottomSheet(true), 1000);
            }
        }
        else
        {
            // One button per poll option with the option's title; polls use their own buttons and
            // the confirm button stays as it is.
            if (pollRequest != null) {
                pollRequestLayout.setVisibility(View.VISIBLE);
                pollTitle.setText(pollRequest.title);
                for (int i = 0; i < pollRequest.options.size(); i++) {
                    Button button = pollButtons.get(i);
                    button.setVisibility(View.VISIBLE);
                    button.setText(pollRequest.options.get(i).title);
                }
            } else {
                confirmButton.setVisibility(View.VISIBLE);
                // Any survey link turns the confirm button into a survey button; otherwise it
                // confirms receipt.
                if (feedbackLinkUrl != null) {
                    confirmButton.setText(R.string.take_survey_cta);
                } else {
                    confirmButton.setText(R.string.confirm_cta);
                }
            }

            // A receipt already stored for this alert skips the sheet and shows the recorded reply
            // with its stored time.
            Date receipt = AlertFeedbackManager.getInstance().getAlertReceipts().get(this.alert.getIdentifier());
            if (receipt != null) {
                confirmedDate = receipt;
                feedbackBottomSheet.setVisibility(View.GONE);
                showFeedbackResponse(true);
            } else {
                feedbackIcon.setVisibility(View.VISIBLE);
                feedbackBottomSheet.setVisibility(View.VISIBLE);
                BottomSheetBehavior bsb = BottomSheetBehavior.from(feedbackBottomSheet);
                bsb.setHideable(true);
                showFeedbackBottomSheet(false);
                // The sheet slides in after one second. showFeedbackResponse(true) still hides the
                // reply section here, because confirmedDate is null until feedback is sent.
                feedbackBottomSheet.postDelayed(() -> {
                    showFeedbackBottomSheet(true);
                    showFeedbackResponse(true);
                }, 1000);
            }
        }

        // Criteria are looked up by event code, author and language. Their Markdown is rendered,
        // paragraph gaps are shrunk as for the instructions, and trailing whitespace is trimmed;
        // without criteria the section is hidden.
        AlertCriteriaResponse.AlertCriteria alertCriteria = AlertCriteriaManager.getInstance(getApplicationContext()).getAlertCriteria(this.alert.getCode(), this.alert.getAuthor(), this.alert.getAlertLanguage());
        if (alertCriteria != null) {
            alertCriteriaTitle.setText(String.format(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.alert_criteria_title_format), StringUtils.capitalizeWords(alertCriteria.name).trim()));
            alertCriteriaSource.setText(String.format(StringUtils.getLocalizedString(this, this.alert.getAlertLanguage(), R.string.alert_criteria_source_format), alertCriteria.source));
            Node criteriaNode = Parser.builder().build().parse(alertCriteria.criteria);
            HtmlRenderer criteriaRenderer = HtmlRenderer.builder().build();
            TextPaint textPaint = new TextPaint();
            String criteriaHtml = criteriaRenderer.render(criteriaNode);
            criteriaHtml = HtmlTagHandler.overrideTags(criteriaHtml);
            Spanned criteriaResult = Html.fromHtml(criteriaHtml, null, new HtmlTagHandler(this, textPaint));
            SpannableString criteriaSpannableString = new SpannableString(criteriaResult);
            Pattern pattern = Pattern.compile("\n\n");
            Matcher matcher = pattern.matcher(criteriaResult);
            while (matcher.find()) {
                criteriaSpannableString.setSpan(new AbsoluteSizeSpan(10, true), matcher.start() + 1, matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            alertCriteriaContent.setText(StringUtils.trimTrailingWhitespace(criteriaSpannableString));
            this.alertCriteria.setVisibility(View.VISIBLE);
        } else {
            this.alertCriteria.setVisibility(View.GONE);
        }

        // Every media section starts hidden and is shown again only if a matching resource turns
        // up below.
        resourcesLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        imagesLayout.setVisibility(View.GONE);
        attachmentsLayout.setVisibility(View.GONE);
        logoLayout.setVisibility(View.GONE);
        // Views of an earlier bind are dropped, so each resource shows once.
        attachmentsLayout.removeAllViews();
        logoLayout.removeAllViews();
        if (capInfo.resource != null) {
            List<String> images = new ArrayList<>();
            imageCaptions = new ArrayList<>();

            for (CapResponse.CapResource resource : capInfo.resource) {
                // Resources are sorted by MIME type prefix into audio, video and image, and any
                // other resource with a valid URL becomes an attachment link. A resource with no
                // URI or an invalid one is skipped.
                if (resource.mimeType != null && resource.mimeType.startsWith("audio")
                        && resource.uri != null && URLUtil.isValidUrl(resource.uri)) {

                    // A playback error hides the whole audio section. Each audio resource prepares
                    // the same player again and replaces the earlier source, so only the last one
                    // plays.
                    audioPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            resourcesLayout.setVisibility(View.GONE);
                        }
                    });

                    resourcesLayout.setVisibility(View.VISIBLE);

                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
                    ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(resource.uri));
                    audioPlayer.prepare(audioSource);
                } else if (resource.mimeType != null && resource.mimeType.startsWith("video")
                        && resource.uri != null && URLUtil.isValidUrl(resource.uri)) {

                    videoLayout.setVisibility(View.VISIBLE);
                    // The URI is HTML-escaped before it goes into the attribute values of the
                    // generated video tag.
                    String escapedUri = TextUtils.htmlEncode(resource.uri);
                    String html = "<video style=\"width:100%\" controls=\"\" src=\"" + escapedUri + "\"><a href=\"" + escapedUri + "\">Download</a></video>";

                    videoView.loadData(html, "text/html; charset=utf-8", "UTF-8");
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
                    // Height follows screen width; for example, 1080 px wide gives (int)(1080 ×
                    // 0.5625) = 607 px.
                    double heightToWidth = 0.5625;
                    int displayWidth = getResources().getDisplayMetrics().widthPixels;
                    layoutParams.height = (int) (displayWidth * heightToWidth);
                    videoView.setLayoutParams(layoutParams);
                } else if (resource.mimeType != null && resource.mimeType.startsWith("image")
                        && resource.uri != null && URLUtil.isValidUrl(resource.uri)) {
                    ImageView imageView = new ImageView(this);

                    // Images whose URL contains the logos path go into the logo strip at full
                    // width; all other images go to the carousel with their descriptions as
                    // captions.
                    if (resource.uri.contains(Globals.getAlertableLogosUrlPath())) {
                        logoLayout.setVisibility(View.VISIBLE);

                        logoLayout.addView(imageView);
                        // 24 dp turned into pixels; at density 3 that is 72 px on each side.
                        int margin = (int) (24 * getResources().getDisplayMetrics().density);

                        imageView.setScaleType(ImageView.ScaleType.FIT_START);
                        imageView.setAdjustViewBounds(true);
                        // addView has already given the image default LinearLayout params, which
                        // is why they can be cast and changed here; this must come after addView.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.setMargins(margin, margin, margin, margin);
                        imageView.setLayoutParams(layoutParams);
                    } else {
                        images.add(resource.uri);
                        imageCaptions.add(resource.resourceDesc);
                    }
                    Picasso.get().load(resource.uri).into(imageView);
                } else if (resource.uri != null && URLUtil.isValidUrl(resource.uri)) {
                    TextView attachment = new TextView(this);

                    attachmentsLayout.setVisibility(View.VISIBLE);
                    attachmentsLayout.addView(attachment);

                    // The link text is the resource description and the target is its URI;
                    // LinkMovementMethod makes the link tappable.
                    attachment.setText(Html.fromHtml("<a href=\"" + resource.uri + "\">" + resource.resourceDesc + "</a>"));
                    attachment.setMovementMethod(LinkMovementMethod.getInstance());
                    attachment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_open_in_new_24, 0);
                    attachment.setCompoundDrawablePadding(4);
                    attachment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    // As with the logos, addView has already given this view LinearLayout params
                    // to edit.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) attachment.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // 16 dp and 8 dp in pixels; at density 2 that is 32 and 16 px.
                    int horizontalMargin = (int) (16 * getResources().getDisplayMetrics().density);
                    int verticalMargin = (int) (8 * getResources().getDisplayMetrics().density);
                    layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                    attachment.setLayoutParams(layoutParams);
                }
            }

            if (images.size() > 0) {

                imageCarouselLayout.setVisibility(View.VISIBLE);
                imageCarouselPager.setVisibility(View.VISIBLE);
                imageCarouselOverlay.setVisibility(View.VISIBLE);

                String[] imageUrls = images.toArray(new String[0]);
                ViewPager viewPager = imageCarouselPager;

                ViewPagerAdapter adapter = new ViewPagerAdapter(this, imageUrls,
                        imageCaptions.toArray(new String[0]));
                viewPager.setAdapter(adapter);

                imageCarouselIndicator.setupWithViewPager(viewPager, true);

                // The carousel opens on page 0 with its caption. The left arrow is hidden there,
                // and the right arrow appears only when there is more than one image.
                imageCarouselCaption.setText(imageCaptions.get(0));
                imageCarouselLeftIndicator.setVisibility(View.INVISIBLE);

                if (images.size() > 1) {
                    imageCarouselIndicatorLayout.setVisibility(View.VISIBLE);
                    imageCarouselRightIndicator.setVisibility(View.VISIBLE);
                } else {
                    imageCarouselIndicatorLayout.setVisibility(View.GONE);
                }

                ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Captions follow the page. Page 0 hides the left arrow, the last page
                        // hides the right one, and any page in between shows both.
                        imageCarouselCaption.setText(imageCaptions.get(position));

                        if (position == 0) {
                            imageCarouselLeftIndicator.setVisibility(View.INVISIBLE);
                            imageCarouselRightIndicator.setVisibility(View.VISIBLE);
                        } else if (position == imageCaptions.size() - 1) {
                            imageCarouselRightIndicator.setVisibility(View.INVISIBLE);
                            imageCarouselLeftIndicator.setVisibility(View.VISIBLE);
                        } else {
                            imageCarouselLeftIndicator.setVisibility(View.VISIBLE);
                            imageCarouselRightIndicator.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                };
                viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

                // With a single image the dots stay in place but are not shown.
                if (imageUrls.length == 1) {
                    imageCarouselIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                imageCarouselLayout.setVisibility(View.GONE);
                imageCarouselPager.setVisibility(View.GONE);
                imageCarouselOverlay.setVisibility(View.GONE);
            }
        }

        // Recorded on every bind; repeated binds add the same identifier again.
        ReviewedAlertsManager.getInstance().add(alert.getIdentifier());
    }

    private void addAllLinks(TextView description, Spannable text) {
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            public String transformUrl(Matcher match, String url) {
                String prefix;
                if (match.group().startsWith("#")) {
                    try {
                        prefix = URLEncoder.encode(match.group(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        prefix = match.group();
                    }
                } else if (match.group().startsWith("@")) {
                    prefix = match.group().substring(1);
                } else {
                    prefix = match.group();
                }
                return prefix;
            }
        };

        Pattern twitterMentionMatcher = Pattern.compile("@([A-Za-zÀ-ü0-9_-]+)");
        Pattern twitterHashtagMatcher = Pattern.compile("#([A-Za-zÀ-ü0-9_-]+)");
        // Matches one or more digits from 2 to 9 followed by "11", so "911" or "311" becomes a
        // tel: link.
        Pattern telePhoneMatcher = Pattern.compile("([2-9]+)11");
        // Matches an optional one- or two-digit country code, an optional three-digit area code in
        // optional parentheses, then three and four digits, with spaces, dots or dashes between
        // parts. For example, "(555) 123-4567" links to "tel:(555) 123-4567".
        Pattern localPhoneMatcher = Pattern.compile("(?:^||$)(\\+?\\d{1,2}[\\s.-]*)?(\\(?\\d{3}\\)?[\\s.-]*)?\\d{3}[\\s.-]*\\d{4}\\b");

        if (description != null) {

            Linkify.addLinks(description, Linkify.ALL);
            Linkify.addLinks(description, twitterMentionMatcher, "http://www.twitter.com/", null, transformFilter);
            Linkify.addLinks(description, twitterHashtagMatcher, "http://www.twitter.com/search/?q=", null, transformFilter);
            Linkify.addLinks(description, telePhoneMatcher, "tel:", null, transformFilter);
            Linkify.addLinks(description, localPhoneMatcher, "tel:", null, transformFilter);
        }

        if (text != null) {
            Linkify.addLinks(text, Linkify.ALL);
            Linkify.addLinks(text, twitterMentionMatcher, "http://www.twitter.com/", null, transformFilter);
            Linkify.addLinks(text, twitterHashtagMatcher, "http://www.twitter.com/search/?q=", null, transformFilter);
            Linkify.addLinks(text, telePhoneMatcher, "tel:", null, transformFilter);
            Linkify.addLinks(text, localPhoneMatcher, "tel:", null, transformFilter);
        }
    }

    /**
     * Returns the single shared listener object, so every bind refers to the same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getRichDescriptionOnGlobalLayoutListener() {

        return this.onRichGlobalLayoutListener;
    }

    /**
     * When shown, the sheet is collapsed into view and a spacer of the sheet's measured height is
     * shown, so the end of the scroll view can scroll clear of it. When hidden, the spacer goes
     * too.
     */
    public void showFeedbackBottomSheet(Boolean show) {

        BottomSheetBehavior feedbackSheetBehavior = BottomSheetBehavior.from(feedbackBottomSheet);
        if (show) {
            feedbackBottomSheet.setVisibility(View.VISIBLE);
            feedbackSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            ViewGroup.LayoutParams spacerLayoutParams = bottomSheetSpacer.getLayoutParams();
            spacerLayoutParams.height = feedbackBottomSheet.getHeight();
            bottomSheetSpacer.setLayoutParams(spacerLayoutParams);
            bottomSheetSpacer.setVisibility(View.VISIBLE);

            mFirebaseAnalytics.logEvent("Alert_Feedback_CTA_Shown", null);
        } else {
            feedbackSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            bottomSheetSpacer.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the event code has a filter label and no answer is stored for its filter
     * type. The prompt is cleared before the text is appended again, and the sheet goes to hidden
     * and then to collapsed 100 ms later, so it slides in.
     */
    public void showAdvisorySettingBottomSheet(Boolean show) {

        BottomSheetBehavior advisorySettingSheetBehavior = BottomSheetBehavior.from(advisorySettingBottomSheet);
        if (show) {
            String filterTypeResponse = PrefsManager.getFilterTypeForEventCode(this.alert.getCode());
            String filterLabel = PrefsManager.getFilterLabelForEventCode(this.alert.getCode(), Globals.getPreferredLanguage());
            if (filterLabel != null && !PrefsManager.getInstance().getAdvisorySettingResponses().containsKey(filterTypeResponse)) {
                String prefixText = getString(R.string.want_to_keep_receiving_advisory_prefix);
                String suffixText = getString(R.string.want_to_keep_receiving_advisory_suffix);
                SpannableString spannableString = new SpannableString(filterLabel);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
                advisorySettingPrompt.setText(null);
                advisorySettingPrompt.append(prefixText);
                advisorySettingPrompt.append(spannableString);
                advisorySettingPrompt.append(suffixText);
                advisorySettingBottomSheet.setVisibility(View.VISIBLE);
                bottomSheetSpacer.setVisibility(View.VISIBLE);
                advisorySettingSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                advisorySettingBottomSheet.postDelayed(() -> advisorySettingSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED), 100);

                mFirebaseAnalytics.logEvent("Advisory_Type_Setting_CTA_Shown", null);
            }
        } else {
            advisorySettingSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            bottomSheetSpacer.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a stored confirmedDate and a bound cap. The time is formatted in English as month
     * name, day, year, "at" and 12-hour time. The bold answer is the stored poll answer, the
     * survey label, or the receipt confirmation, in that order. A survey adds a bold link to its
     * URL. The text is cleared first, so calling this again does not repeat it.
     */
    public void showFeedbackResponse(Boolean show) {
        if (show && confirmedDate != null) {
            feedbackIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textInfo), PorterDuff.Mode.SRC_IN);
            DateFormat formatter = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a", Locale.ENGLISH);
            String date = formatter.format(confirmedDate);
            String prefixFormat = getString(R.string.feedback_reply_format);
            String prefixText = String.format(prefixFormat, this.alert.getAuthor(), date);
            CapResponse.CapInfo capInfo = cap.alert.getInfo(alert);
            CapResponse.PollRequest pollRequest = capInfo.getPollRequest();
            String pollQuestionFormat;
            String answerText;
            String pollQuestionText = "";
            if (pollRequest != null) {
                answerText = AlertFeedbackManager.getInstance().getPollResponses().get(this.alert.getIdentifier());
                pollQuestionFormat = getString(R.string.poll_question_format);
                pollQuestionText = " " + String.format(pollQuestionFormat, pollRequest.title);
            } else if (capInfo.getFeedbackLinkURL() != null) {
                answerText = getString(R.string.take_survey);
            } else {
                answerText = getString(R.string.confirm_receipt);
            }
            SpannableString answerSpannableString = new SpannableString(answerText);
            answerSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, answerSpannableString.length(), 0);
            feedbackReplyView.setText(null);
            feedbackReplyView.append(prefixText);
            feedbackReplyView.append(" ");
            feedbackReplyView.append(answerSpannableString);
            feedbackReplyView.append(pollQuestionText);
            if (capInfo.getFeedbackLinkURL() != null) {
                SpannableString linkTextSpannableString = new SpannableString(getString(R.string.survey_link));
                linkTextSpannableString.setSpan(new StyleSpan(Typeface.BOLD),0, linkTextSpannableString.length(), 0);
                linkTextSpannableString.setSpan(new URLSpan(capInfo.getFeedbackLinkURL()),0, linkTextSpannableString.length(), 0);
                feedbackReplyView.append(" (" + getString(R.string.go_to_format) + " ");
                feedbackReplyView.append(linkTextSpannableString);
                feedbackReplyView.append(")");
                feedbackReplyView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            feedbackHeader.setVisibility(View.VISIBLE);
            feedbackLayout.setVisibility(View.VISIBLE);
        } else {
            feedbackHeader.setVisibility(View.GONE);
            feedbackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the map removes every overlay, including the radar layer, which is added again when
     * the toggle is on. Areas are then collected into WKT text for JTS, with latitude and
     * longitude swapped. For example, "45.0,-75.0 45.1,-75.0" becomes "((-75.0 45.0, -75.0
     * 45.1)),\n". Each point also goes into the bounds used for the camera.
     */
    private void setupPolygonsForCap(CapResponse cap, AlertsResponse.Alert alert) {
        // Before the map is ready nothing is drawn; onMapReady binds the CAP again.
        if (this.googleMap == null) {
            return;
        }
        googleMap.clear();
        this.radarTileOverlay = null;
        if (radarToggle.isChecked()) onRadarToggled(true);
        latLngBoundsBuilder = new LatLngBounds.Builder();

        CapResponse.CapInfo info = cap.alert.getInfo(alert);
        // An alert without areas has nothing to draw.
        if (info.area == null || info.area.isEmpty()) {
            return;
        }

        //Init string for JTS multipolygon definition
        StringBuilder multiPolygon = new StringBuilder();
        multiPolygon.append("MULTIPOLYGON (");

        for (CapResponse.CapArea area : info.area) {
            // Without a home location prefix, or while roaming, every area is drawn. Otherwise an
            // area with geocodes is drawn only if one of them starts with the prefix, and an area
            // without geocodes is drawn anyway.
            if (Globals.locationPrefix() == null || RoamingHelper.userIsRoaming()) {
                // process no matter what
            } else if (area.getGeocodes() != null && !area.getGeocodes().isEmpty()) {
                boolean inProvince = false;
                for (AreaResponse.Geocode geocode : area.getGeocodes()) {
                    if (geocode.value.startsWith(Globals.locationPrefix())) {
                        inProvince = true;
                        break;
                    }
                }
                if (!inProvince) {
                    continue;
                }
            }

            if (area.getPolygonArray() != null) {
                for (String polygon : area.getPolygonArray()) {
                    //Add new polygon element to JTS geom
                    multiPolygon.append("((");

                    String[] latLngStrings = polygon.split(" ");
                    for (String latLngString : latLngStrings) {
                        String[] latLngArray = latLngString.split(",");
                        //JTS requires coordinates in format: lon lat rather than lat lon, so need to reverse them here
                        multiPolygon.append(latLngArray[1]).append(" ").append(latLngArray[0]).append(", ");
                        LatLng point = new LatLng(Double.parseDouble(latLngArray[0]), Double.parseDouble(latLngArray[1]));

                        latLngBoundsBuilder.include(point);
                    }
                    // The two deletions remove the ", " left after the last point of the polygon.
                    multiPolygon.deleteCharAt(multiPolygon.length() - 1);
                    multiPolygon.deleteCharAt(multiPolygon.length() - 1);

                    multiPolygon.append(")),\n");
                }
            } else {
                // An area without polygons falls back to its circle, which is drawn directly
                // rather than merged through JTS.
                if (area.circle != null) {
                    addCircle(area.circle, alert, info);
                }
            }
        }
        // Removes the ",\n" after the last polygon. When no polygon was added, these deletions eat
        // into the "MULTIPOLYGON (" header, and groupPolygons then logs the ParseException without
        // drawing anything.
        multiPolygon.deleteCharAt(multiPolygon.length() - 1);
        multiPolygon.deleteCharAt(multiPolygon.length() - 1);
        //Finish JTS multipolygon definition
        multiPolygon.append(")");

        // For earthquakes the area outlines are not drawn; an epicenter image is placed at the
        // center of the collected bounds instead.
        if (alert.isEarthquake()) {
            addEpicenterOverlay(alert, cap.alert.getInfo(alert), latLngBoundsBuilder.build().getCenter());
        } else {
            groupPolygons(multiPolygon.toString());
        }

        // Fits the camera to a screen-wide, 200 dp tall box; at density 2.75 that is 550 px tall
        // with 55 px padding. Building bounds with no points throws IllegalStateException, which
        // is caught here so the camera keeps its starting position.
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = (int) (200 * getResources().getDisplayMetrics().density); // 200dp
            int padding = (int) (20 * getResources().getDisplayMetrics().density); // padding from the map edges
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), width, height, padding);
            googleMap.animateCamera(update);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Cached so repeated map clears reuse the same tile provider. A transparency of 0.3 leaves the
     * radar 70% opaque.
     */
    private TileOverlayOptions getRadarTileOverlayOptions() {
        if (radarTileOverlayOptions == null) {
            WMSTileProvider tileProvider = TileProviderFactory.getWmsTileProvider();
            radarTileOverlayOptions = new TileOverlayOptions()
                    .tileProvider(tileProvider)
                    .transparency(0.3f);
        }

        return radarTileOverlayOptions;
    }

    /**
     * The circle text is "lat,lng radius" with the radius in kilometers; for example, "45.0,-75.0
     * 10" gives a 10,000 m circle at that point. A zero radius, or any earthquake, is shown as an
     * epicenter image instead. Drawn circles use the alert color, with a fill at 0.3 alpha.
     */
    private void addCircle(String circle, AlertsResponse.Alert alert, CapResponse.CapInfo info) {
        if (this.googleMap == null){
            return;
        }

        CircleOptions circleOptions;

        String[] latLngRadius = circle.split(" ");
        String[] latLng = latLngRadius[0].split(",");
        LatLng center = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        double radiusKm = Double.parseDouble(latLngRadius[1]);
        double radiusMeters = radiusKm * 1000;

        if (radiusMeters == 0 || alert.isEarthquake()) {
            // zero radius or earthquake: show the epicenter
            addEpicenterOverlay(alert, info, center);
        } else {
            circleOptions = new CircleOptions().center(center).radius(radiusMeters);
            addCircleBoundsToBuilder(center, radiusMeters);

            Circle mapCircle = this.googleMap.addCircle(circleOptions);
            int color = ImageMapper.getAlertImageBackgroundColor(this, alert);
            mapCircle.setStrokeColor(color);
            mapCircle.setFillColor(ColorUtils.setColorAlpha(color, 0.3f));
        }
    }

    /**
     * The info's distance is treated as meters: the image is placed with a width of twice the
     * distance, and the bounds cover 1.2 times that distance, leaving a margin around the image.
     */
    private void addEpicenterOverlay(AlertsResponse.Alert alert, CapResponse.CapInfo info, LatLng epicenter) {
        float distance = info.getDistance();

        addCircleBoundsToBuilder(epicenter, distance * 1.2);

        int overlayId = ImageMapper.getEpicenterResource(this, alert.isCritical(), alert.isActive());
        GroundOverlayOptions epicenterOverlay = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(overlayId))
                .position(epicenter, distance * 2)
                .clickable(true);

        googleMap.addGroundOverlay(epicenterOverlay);
    }

    /**
     * Moving r√2 at 45° and 225° reaches the northeast and southwest corners of the square around
     * the circle, so the bounds contain the whole circle. For r = 1000 m each offset is about 1414
     * m.
     */
    private void addCircleBoundsToBuilder(LatLng latLng, double radiusMeters) {
        LatLng northEastExtreme = SphericalUtil.computeOffset(latLng, radiusMeters * Math.sqrt(2), 45);
        LatLng southWestExtreme = SphericalUtil.computeOffset(latLng, radiusMeters * Math.sqrt(2), 225);
        latLngBoundsBuilder.include(northEastExtreme);
        latLngBoundsBuilder.include(southWestExtreme);
    }

    private void addPolygon(String polygon, AlertsResponse.Alert alert, CapResponse.CapInfo info) {
        if (this.googleMap == null){
            return;
        }

        String[] latLngStrings = polygon.split(" ");
        PolygonOptions polygonOptions = new PolygonOptions();
        for (String latLngString : latLngStrings) {
            String[] latLngArray = latLngString.split(",");
            LatLng point = new LatLng(Double.parseDouble(latLngArray[0]), Double.parseDouble(latLngArray[1]));
            polygonOptions.add(point);
            latLngBoundsBuilder.include(point);
        }

        if (alert.isEarthquake()) {
            addEpicenterOverlay(alert, info, latLngBoundsBuilder.build().getCenter());
        } else {
            Polygon mapPolygon = this.googleMap.addPolygon(polygonOptions);
            int color = ImageMapper.getAlertImageBackgroundColor(this, alert);
            mapPolygon.setStrokeColor(color);
            mapPolygon.setFillColor(ColorUtils.setColorAlpha(color, 0.3f));
        }
    }

    /**
     * Only the first interaction of a visit gives the review manager a credit; later ones only
     * raise the count.
     */
    @Override
    public void onUserInteraction(){
        if (this.interactionCount == 0){
            StoreReviewPromptManager.getInstance(this).incrementSignificantInteractionsBy(1);
        }
        this.interactionCount++;
    }

    @Override
    public void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Leaving the app with just one counted interaction takes the first-interaction credit
        // back.
        if (this.interactionCount == 1){
            StoreReviewPromptManager.getInstance(this).incrementSignificantInteractionsBy(-1);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Back key presses are dispatched through onUserInteraction as well, so a count of 1 or 2
        // here means at most one other interaction, and the credit is taken back.
        if (this.interactionCount == 1 || this.interactionCount == 2){
            StoreReviewPromptManager.getInstance(this).incrementSignificantInteractionsBy(-1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.alert_details_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen and takes back the credit when the tap on home was the only
        // interaction. Sharing needs the alert and its CAP, and gives the review manager a larger
        // credit of 10.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                if (this.interactionCount == 1){
                    StoreReviewPromptManager.getInstance(this).incrementSignificantInteractionsBy(-1);
                }
                return true;
            }

            case R.id.action_share: {

                if (alert == null || cap == null || cap.alert == null)
                    return false;
                StoreReviewPromptManager.getInstance(this).incrementSignificantInteractionsBy(10);
                shareScreenshot();
                mFirebaseAnalytics.logEvent("Share_alert", null);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Draws the view at its full current size into a new ARGB_8888 bitmap. The view must already
     * have a width and height above zero for the bitmap to be created.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The map image comes from GoogleMap.snapshot and is laid over the drawn details view. The
     * combined bitmap is shared together with the alert, its info and its location name.
     */
    public void shareScreenshot() {
        googleMap.snapshot(snapshot -> {
            Bitmap rawBitmap = screenShot(alertDetailsViewGroup);
            Bitmap bitmap = overlayMapBitmap(rawBitmap, snapshot);
            ShareHelper.share(AlertDetailsActivity.this, alert, cap.alert.getInfo(alert), AlertableApp.getAlertsManager().getAlertLocationName(alert), bitmap);
        });
    }

    /**
     * The map image is drawn at the map holder's vertical offset within the details group; for
     * example, a map at screen y 400 in a group at y 250 is drawn at y 150. The result is halved,
     * so 1080 × 3000 becomes 540 × 1500. Any failure, including running out of memory, is logged
     * and gives null.
     */
    public Bitmap overlayMapBitmap(Bitmap bmp1, Bitmap bmp2) {
        try {
            int[] locMap = new int[2];
            mapHolder.getLocationOnScreen(locMap);
            int mapY = locMap[1];

            int[] locView = new int[2];
            alertDetailsViewGroup.getLocationOnScreen(locView);
            int viewY = locView[1];

            Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, new Matrix(), null);
            canvas.drawBitmap(bmp2, 0, mapY - viewY, null);

            return Bitmap.createScaledBitmap(bmOverlay, bmp1.getWidth() / 2, bmp1.getHeight() / 2, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The choice is always saved. An existing radar layer is only shown or hidden, and a new one
     * is added only when the toggle is on and a map exists.
     */
    @OnCheckedChanged(R.id.radar_toggle)
    protected void onRadarToggled(boolean checked) {
        PrefsManager.getInstance().saveDetailsRadarVisible(checked);

        if (this.radarTileOverlay != null) {
            this.radarTileOverlay.setVisible(checked);
        } else if (checked && this.googleMap != null) {
            this.radarTileOverlay = this.googleMap.addTileOverlay(getRadarTileOverlayOptions());
            this.radarTileOverlay.setVisible(true);
        }
    }

    /**
     * When the connection returns, alerts are fetched again and onMapReady runs again, which
     * resets the camera and redraws from the cached CAP.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        if (isNetworkAvailable()) {
            hideSnackBar();
            AlertableApp.getAlertsManager().fetchAlerts();
            if (googleMap != null) {
                onMapReady(googleMap);
            }
        } else {
            showSnackBar(getString(R.string.no_connection_message_details));
        }
    }

    /**
     * A successful load rebinds the screen from the refreshed alert; a failed one opens the main
     * screen, clearing activities above it in the task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoadedEvent(AlertsLoadedEvent event) {
        if (event.isSuccessful()) {
            bindViews();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Parses the WKT text and unions the polygons, so overlapping or touching areas are drawn as
     * one shape without inner borders. A union that produces one polygon is drawn once; otherwise
     * each part is drawn. If the union throws TopologyException, the parsed polygons are drawn
     * unmerged instead.
     */
    private void groupPolygons(String multiPolygonString) {
        GeometryFactory gf = new GeometryFactory();
        WKTReader wktReader = new WKTReader(gf);
        MultiPolygon parseGeometry = null;
        try {
            parseGeometry = (MultiPolygon) wktReader.read(multiPolygonString);
            Geometry unionGeom = parseGeometry.union();
            if (unionGeom instanceof org.locationtech.jts.geom.Polygon) {
                addJtsPolygon((org.locationtech.jts.geom.Polygon) unionGeom);
            } else {
                parseGeometry = (MultiPolygon) unionGeom;
                for (int i = 0; i < parseGeometry.getNumGeometries(); i++) {
                    org.locationtech.jts.geom.Polygon jtsPolygon = (org.locationtech.jts.geom.Polygon) parseGeometry.getGeometryN(i);
                    addJtsPolygon(jtsPolygon);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (TopologyException te) {
            for (int i = 0; i < parseGeometry.getNumGeometries(); i++) {
                org.locationtech.jts.geom.Polygon jtsPolygon = (org.locationtech.jts.geom.Polygon) parseGeometry.getGeometryN(i);
                addJtsPolygon(jtsPolygon);
            }
        }
    }

    /**
     * JTS keeps longitude in x and latitude in y, so they are swapped back into LatLng. The outer
     * ring becomes the map polygon, each inner ring becomes a hole, and the fill and stroke use
     * the alert color at the shared z-index.
     */
    private void addJtsPolygon(org.locationtech.jts.geom.Polygon jtsPolygon) {
        List<LatLng> coordinates = new ArrayList<>();
        PolygonOptions polygonOptions = new PolygonOptions();
        Coordinate[] exteriorCoordinates = jtsPolygon.getExteriorRing().getCoordinates();
        for (Coordinate coordinate : exteriorCoordinates) {
            coordinates.add(new LatLng(coordinate.y, coordinate.x));
        }
        polygonOptions.addAll(coordinates);
        if (jtsPolygon.getNumInteriorRing() > 0) {
            for (int i = 0; i < jtsPolygon.getNumInteriorRing(); i++) {
                List<LatLng> hole = new ArrayList<>();
                org.locationtech.jts.geom.LineString holeLinearCoordinates = jtsPolygon.getInteriorRingN(i);
                Coordinate[] holeCoordinates = holeLinearCoordinates.getCoordinates();
                for (Coordinate coordinate : holeCoordinates) {
                    LatLng holePoint = new LatLng(coordinate.y, coordinate.x);
                    hole.add(holePoint);
                }
                polygonOptions.addHole(hole);
            }
        }

        Polygon mapPolygon = this.googleMap.addPolygon(polygonOptions);
        int color = ImageMapper.getAlertImageBackgroundColor(this, alert);
        mapPolygon.setStrokeColor(color);
        mapPolygon.setFillColor(ColorUtils.setColorAlpha(color, 0.3f));
        mapPolygon.setZIndex(POLYGON_ZINDEX);
    }
}
