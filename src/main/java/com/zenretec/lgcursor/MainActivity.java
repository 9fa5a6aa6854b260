/*
 * Builds the whole remote-control screen in code and turns taps, slider changes and joystick
 * gestures into calls on a WebOsClient, whose Listener callbacks on this activity update the
 * status text, volume readout and which controls are enabled. Connecting goes through a dialog
 * where the user types a host or picks one reported by TvDiscovery; the chosen host is saved in
 * SharedPreferences and read back on the next start. The connecting flag, client.isConnected() and
 * client.isPointerReady() decide button labels and enablement through setControlState, which needs
 * the views that buildScreen creates. Pausing stops the joystick and cancels discovery, and
 * destroying the activity also closes discovery and the client.
 */
package com.zenretec.lgcursor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity implements WebOsClient.Listener {
  /**
   * Colours are ARGB ints with a full 0xff alpha, so they can go straight to setColor,
   * setTextColor and the window bar colour setters.
   */
  private static final int BG = 0xff09131f, PANEL = 0xff10212e;
  private static final int TEXT = 0xffedf5f8, DIM = 0xff9bb0bd, ACCENT = 0xff5be6c9;
  private SharedPreferences preferences;
  private WebOsClient client;
  private TvDiscovery discovery;
  private TextView device, status, volume, sensitivityLabel;
  private JoystickView joystick;
  private Button connectButton, clickButton, muteButton;
  private AlertDialog connectionDialog;
  /**
   * Filled by remote() while the screen is built; setControlState enables these only while the
   * client is connected.
   */
  private final ArrayList<View> remoteControls = new ArrayList<View>();
  /**
   * Filled by pointer() while the screen is built; these are enabled only when the connected TV
   * reports a usable pointer.
   */
  private final ArrayList<View> pointerControls = new ArrayList<View>();
  /**
   * An empty string means no saved host; it picks the connect button label and whether the dialog
   * offers Forget pairing.
   */
  private String lastHost = "";
  /**
   * True from a successful client.connect call until onConnected, onDisconnected, onError,
   * Disconnect or Forget pairing clears it; it changes the connect button label and keeps
   * Disconnect available while a connection is pending.
   */
  private boolean connecting;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // Passing 0 clears any system UI visibility flags, such as light-bar or fullscreen flags, that
    // were set earlier.
    getWindow().getDecorView().setSystemUiVisibility(0);
    preferences = getSharedPreferences("lg_cursor_ui", MODE_PRIVATE);
    lastHost = preferences.getString("last_host", "");
    client = new WebOsClient(this, this);
    discovery = new TvDiscovery(this);
    // buildScreen has to run first, because setControlState walks the control lists and touches
    // the joystick and connectButton that it creates; every control then starts disabled.
    buildScreen();
    setControlState(false, false);
  }

  /**
   * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating; for example 10dp
   * at density 2.75 gives 27.5 + 0.5 = 28 pixels.
   */
  private int dp(float d) { return (int) (d * getResources().getDisplayMetrics().density + 0.5f); }

  private GradientDrawable background(int fill, int stroke, float radius) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(dp(radius));
    // A stroke of 0 means no border; primary buttons pass 0 so they get a plain accent fill.
    if (stroke != 0) g.setStroke(dp(1), stroke);
    return g;
  }

  private LinearLayout linear(int orientation) {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(orientation);
    return l;
  }

  private TextView text(String s, float sp, int c) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(c);
    t.setFontFeatureSettings("kern");
    return t;
  }

  private void space(LinearLayout parent, int dp) {
    View v = new View(this);
    parent.addView(v, new LinearLayout.LayoutParams(1, dp(dp)));
  }

  private Button button(String label, boolean primary, Runnable action) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextSize(15);
    b.setAllCaps(false);
    b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    b.setTextColor(primary ? 0xff092a2c : TEXT);
    b.setBackground(background(primary ? ACCENT : 0xff19303e, primary ? 0 : 0xff294351, 16));
    b.setMinHeight(dp(52));
    b.setMinimumHeight(dp(52));
    b.setPadding(dp(10), dp(9), dp(10), dp(9));
    // Removing the state list animator drops the default elevation and press animation, so the
    // flat rounded background is all that is drawn.
    b.setStateListAnimator(null);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  private void remote(Button b) { remoteControls.add(b); }
  private void pointer(Button b) { pointerControls.add(b); }

  private LinearLayout row() {
    LinearLayout r = linear(LinearLayout.HORIZONTAL);
    r.setGravity(Gravity.CENTER_VERTICAL);
    return r;
  }

  /**
   * Width 0 with weight 1 makes every cell in a row share the width equally; only cells after the
   * first get a 10dp left gap, so three cells give two gaps.
   */
  private void cell(LinearLayout row, View v, boolean first) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(54), 1f);
    if (!first) lp.leftMargin = dp(10);
    row.addView(v, lp);
  }

  private void buildScreen() {
    LinearLayout root = linear(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    // On API 30 and later the window draws behind the system bars, so the root pads itself by the
    // bar and cutout insets; older versions read the system window insets instead.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });

    ScrollView scroll = new ScrollView(this);
    // Fill-viewport stretches the content to at least the screen height when it is shorter than
    // the screen.
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));

    LinearLayout content = linear(LinearLayout.VERTICAL);
    content.setPadding(dp(22), dp(22), dp(22), dp(28));
    scroll.addView(content);
    TextView subtitle = text("EXAMPLEWORKS  /  REMOTE", 11, ACCENT);
    subtitle.setLetterSpacing(.16f);
    content.addView(subtitle);
    space(content, 9);
    TextView title = text("LG Cursor", 34, TEXT);
    title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    content.addView(title);
    space(content, 3);
    content.addView(text("A little movement. Full control.", 14, DIM));

    space(content, 24);
    LinearLayout connectionCard = card();
    device = text("Connect your LG TV", 17, TEXT);
    device.setTypeface(null, Typeface.BOLD);
    connectionCard.addView(device);
    space(connectionCard, 7);
    status = text("Keep your phone and TV on the same Wi-Fi.", 13, DIM);
    status.setLineSpacing(dp(3), 1f);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    connectionCard.addView(status);
    space(connectionCard, 14);
    // This label is rewritten by setControlState to show the connection state.
    connectButton = button("Connect to TV", false, this::showConnectionDialog);
    connectionCard.addView(connectButton, new LinearLayout.LayoutParams(-1, dp(50)));
    content.addView(connectionCard);

    space(content, 25);
    LinearLayout pointerHeader = row();
    TextView pointerLabel = text("POINTER", 11, DIM);
    pointerLabel.setLetterSpacing(.16f);
    pointerHeader.addView(pointerLabel, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView appearance = text("Appearance  ↗", 13, ACCENT);
    appearance.setGravity(Gravity.CENTER);
    appearance.setMinHeight(dp(48));
    appearance.setPadding(dp(12), 0, 0, 0);
    appearance.setContentDescription("TV cursor size and color options");
    appearance.setOnClickListener(v -> showAppearance());
    pointerHeader.addView(appearance);
    content.addView(pointerHeader);
    joystick = new JoystickView(this);
    joystick.setListener(new JoystickView.Listener() {
      // Movement and taps go to the client only when the pointer is ready, so gestures made while
      // disconnected are dropped.
      @Override public void onMove(double x, double y) {
        if (client.isPointerReady()) client.move(x, y);
      }
      @Override public void onClick() {
        if (client.isPointerReady()) client.click();
      }
    });
    content.addView(joystick, new LinearLayout.LayoutParams(-1, dp(286)));
    TextView joystickHint = text("Drag & hold to move · Tap the ball to click", 12, DIM);
    joystickHint.setGravity(Gravity.CENTER);
    content.addView(joystickHint);
    space(content, 15);
    // This lambda does not check the pointer itself; it relies on the button being in
    // pointerControls, which keeps it disabled until the pointer is ready.
    clickButton = button("Click at pointer", true, () -> client.click());
    pointer(clickButton);
    content.addView(clickButton, new LinearLayout.LayoutParams(-1, dp(55)));

    space(content, 20);
    LinearLayout sensitivityHeader = row();
    sensitivityHeader.addView(text("Pointer speed", 13, DIM), new LinearLayout.LayoutParams(0, -2, 1f));
    sensitivityLabel = text("", 13, ACCENT);
    sensitivityHeader.addView(sensitivityLabel);
    content.addView(sensitivityHeader);
    SeekBar speed = new SeekBar(this);
    // With max 175, the stored default of 75 corresponds to a 1.00× multiplier.
    speed.setMax(175);
    speed.setProgress(preferences.getInt("speed", 75));
    speed.setProgressTintList(ColorStateList.valueOf(ACCENT));
    speed.setThumbTintList(ColorStateList.valueOf(ACCENT));
    speed.setContentDescription("Pointer movement speed");
    content.addView(speed, new LinearLayout.LayoutParams(-1, dp(48)));
    // Called once by hand because setProgress ran before the listener was attached and so never
    // reached updateSensitivity.
    updateSensitivity(speed.getProgress());
    speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar sb, int progress, boolean user) {
        updateSensitivity(progress);
        // Only changes made by the user are saved, so setting the progress from code never
        // overwrites the stored speed.
        if (user) preferences.edit().putInt("speed", progress).apply();
      }
      public void onStartTrackingTouch(SeekBar sb) { }
      public void onStopTrackingTouch(SeekBar sb) { }
    });

    space(content, 16);
    LinearLayout volumeCard = card();
    LinearLayout volumeHeader = row();
    TextView volumeLabel = text("VOLUME", 11, DIM);
    volumeLabel.setLetterSpacing(.14f);
    volumeHeader.addView(volumeLabel, new LinearLayout.LayoutParams(0, -2, 1f));
    // The dash is a placeholder until onVolume reports a level, and onDisconnected puts it back.
    volume = text("—", 13, ACCENT);
    volumeHeader.addView(volume);
    volumeCard.addView(volumeHeader);
    space(volumeCard, 13);
    LinearLayout volumeRow = row();
    Button down = button("−", false, () -> client.volumeDown());
    down.setTextSize(26);
    down.setContentDescription("Volume down");
    remote(down);
    cell(volumeRow, down, true);
    muteButton = button("Mute", false, () -> client.toggleMute());
    remote(muteButton);
    cell(volumeRow, muteButton, false);
    Button up = button("+", false, () -> client.volumeUp());
    up.setTextSize(25);
    up.setContentDescription("Volume up");
    remote(up);
    cell(volumeRow, up, false);
    volumeCard.addView(volumeRow);

    space(volumeCard, 12);
    LinearLayout tvRow = row();
    Button home = button("⌂  Home", false, () -> client.button("HOME"));
    home.setContentDescription("TV Home");
    remote(home);
    cell(tvRow, home, true);
    Button back = button("‹  Back", false, () -> client.button("BACK"));
    back.setContentDescription("TV Back");
    remote(back);
    cell(tvRow, back, false);
    volumeCard.addView(tvRow);
    content.addView(volumeCard);

    space(content, 14);
    // This button is in neither control list, so it stays enabled; the dialog it opens checks the
    // connection itself.
    Button navigation = button("Navigation & scroll", false, this::showNavigation);
    content.addView(navigation, new LinearLayout.LayoutParams(-1, dp(50)));

    space(content, 20);
    TextView note = text("Made for LG webOS TVs · 2023–2026 target range\n"
        + "Features depend on your TV, firmware and current app.", 11, DIM);
    note.setGravity(Gravity.CENTER);
    note.setLineSpacing(dp(4), 1f);
    content.addView(note);
    TextView help = text("Pairing help & privacy", 12, ACCENT);
    help.setGravity(Gravity.CENTER);
    help.setMinHeight(dp(48));
    help.setOnClickListener(v -> showHelp());
    content.addView(help);
    setContentView(root);
  }

  private LinearLayout card() {
    LinearLayout card = linear(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(18), dp(18), dp(18));
    card.setBackground(background(PANEL, 0xff1d3543, 24));
    return card;
  }

  // Slider range 0..175 maps to a 0.25x..2.00x speed multiplier.
  private void updateSensitivity(int progress) {
    // For example, progress 75 gives 0.25 + 0.75 = 1.00, shown as "1.00×"; Locale.US keeps the
    // decimal point a dot whatever the device locale.
    float value = .25f + progress / 100f;
    joystick.setSensitivity(value);
    sensitivityLabel.setText(String.format(Locale.US, "%.2f×", value));
  }

  /**
   * Disabled controls are dimmed to 42% opacity. The connect button label is chosen in priority
   * order: connected, then connecting, then whether a host is saved.
   */
  private void setControlState(boolean connected, boolean pointerReady) {
    for (View v : remoteControls) {
      v.setEnabled(connected);
      v.setAlpha(connected ? 1f : .42f);
    }
    for (View v : pointerControls) {
      v.setEnabled(pointerReady);
      v.setAlpha(pointerReady ? 1f : .42f);
    }
    joystick.setEnabled(pointerReady);
    connectButton.setText(connected ? "TV connection"
        : connecting ? "Connecting… / options" : lastHost.isEmpty()
            ? "Connect to TV" : "Connect / choose TV");
  }

  private void connect(String host) {
    // Surrounding spaces are trimmed, and a blank entry only shows a toast without touching any
    // state.
    host = host.trim();
    if (host.isEmpty()) {
      Toast.makeText(this, "Enter your TV's local IP address.", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      // Only IllegalArgumentException from client.connect is caught, and its message becomes the
      // toast; lastHost and the saved preference change only after the call returns without
      // throwing, so a rejected host is never stored.
      connecting = true;
      client.connect(host);
      lastHost = host;
      preferences.edit().putString("last_host", host).apply();
      device.setText("LG TV · " + host);
      status.setText("Connecting. Accept LG Cursor on your TV when asked.");
      setControlState(false, false);
      // Dismissing the dialog also fires its dismiss listener, which cancels any search still
      // running.
      if (connectionDialog != null) connectionDialog.dismiss();
    } catch (IllegalArgumentException e) {
      connecting = false;
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      setControlState(false, false);
    }
  }

  private void showConnectionDialog() {
    // Returns early so a second tap cannot stack another connection dialog over an open one.
    if (connectionDialog != null && connectionDialog.isShowing()) return;
    LinearLayout dialog = linear(LinearLayout.VERTICAL);
    dialog.setPadding(dp(22), dp(8), dp(22), dp(6));
    dialog.addView(text("Turn on the TV and join the same Wi-Fi. Then approve the connection on the TV screen.", 14, 0xff374956));
    space(dialog, 12);

    EditText host = new EditText(this);
    host.setSingleLine(true);
    host.setText(lastHost);
    host.setHint("TV IP address, e.g. 192.168.1.25");
    host.setTextColor(0xff10212e);
    host.setHintTextColor(0xff617581);
    host.setTextSize(14);
    host.setInputType(InputType.TYPE_CLASS_PHONE);
    host.setContentDescription("TV local IP address");
    dialog.addView(host, new LinearLayout.LayoutParams(-1, dp(56)));
    // The lambda reads the text field when tapped, so whatever the user typed last is what gets
    // connected.
    dialog.addView(button(lastHost.isEmpty() ? "Connect by IP" : "Connect / reconnect", true,
        () -> connect(host.getText().toString())),
        new LinearLayout.LayoutParams(-1, dp(50)));

    space(dialog, 13);
    TextView discoveryStatus = text("Search finds TVs on your local network.", 12, 0xff506570);
    dialog.addView(discoveryStatus);
    space(dialog, 8);
    LinearLayout results = linear(LinearLayout.VERTICAL);
    ScrollView resultScroll = new ScrollView(this);
    resultScroll.addView(results);
    // Holds the hosts shown in the current search so each host appears once; it is cleared each
    // time Find is tapped.
    final Set<String> found = new HashSet<String>();
    Button find = button("Find TVs on Wi-Fi", false, () -> {
      results.removeAllViews();
      found.clear();
      discoveryStatus.setText("Searching for LG TVs…");
      discovery.discover(new TvDiscovery.Listener() {
        @Override public void onFound(TvDiscovery.Tv tv) {
          // Results are ignored once the dialog is closed, and found.add returns false for a host
          // already listed, which skips duplicates.
          if (connectionDialog == null || !connectionDialog.isShowing()
              || !found.add(tv.host)) return;
          Button item = button(tv.name + "\n" + tv.host, false, () -> connect(tv.host));
          item.setTextSize(13);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(64));
          lp.bottomMargin = dp(7);
          results.addView(item, lp);
        }
        @Override public void onFinished(String message) {
          // The finish message is shown only while the dialog is still open.
          if (connectionDialog != null && connectionDialog.isShowing()) discoveryStatus.setText(message);
        }
      });
    });
    dialog.addView(find, new LinearLayout.LayoutParams(-1, dp(50)));
    space(dialog, 10);
    dialog.addView(resultScroll, new LinearLayout.LayoutParams(-1, dp(150)));

    AlertDialog.Builder builder = new AlertDialog.Builder(this,
        android.R.style.Theme_Material_Light_Dialog_Alert)
        .setTitle("Connect to LG TV")
        .setView(dialog)
        .setNegativeButton("Close", null);
    // Which buttons appear is fixed when the dialog is built, so Disconnect shows only if the
    // client was connected or a connection was pending at that moment.
    if (client.isConnected() || connecting) builder.setNeutralButton("Disconnect",
        (d, w) -> {
          connecting = false;
          client.disconnect();
          joystick.stop();
          status.setText("Disconnected. Connect when you’re ready.");
          setControlState(false, false);
        });
    // Offered only when a host is saved; it asks the client to forget that host before
    // disconnecting, then clears the saved host so the connect button falls back to its first-time
    // label.
    if (!lastHost.isEmpty()) builder.setPositiveButton("Forget pairing", (d, w) -> {
      client.forget(lastHost);
      client.disconnect();
      connecting = false;
      lastHost = "";
      preferences.edit().remove("last_host").apply();
      device.setText("Connect your LG TV");
      status.setText("Pairing forgotten. Approve the next connection on your TV.");
      setControlState(false, false);
    });
    connectionDialog = builder.create();
    // Closing the dialog by any route cancels discovery, so searches do not outlive the list they
    // fill.
    connectionDialog.setOnDismissListener(d -> discovery.cancel());
    connectionDialog.show();
  }

  private void showAppearance() {
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        .setTitle("TV cursor appearance")
        .setMessage("Pointer size\n"
            + "LG provides Small, Medium and Large in the TV’s Pointer Options. Open TV settings, then go to General → System → Additional Settings → Pointer Options. Menu names can differ by firmware.\n\n"
            + "Color, adaptive inversion & trails\n"
            + "LG’s supported remote-control interface does not expose these system-pointer options. This app cannot recolor the TV cursor, invert it against the background, or switch a cursor trail on and off across TV apps.\n\n"
            + "The speed slider in LG Cursor changes movement speed; it does not change the TV cursor’s size or appearance.")
        .setPositiveButton("Open TV settings", (d, w) -> {
          // Settings can open only over a live connection; otherwise a toast points the user to
          // the TV remote.
          if (client.isConnected()) client.openSettings();
          else Toast.makeText(this, "Connect to your TV first, or open Settings with your TV remote.", Toast.LENGTH_LONG).show();
        })
        .setNegativeButton("Done", null)
        .show();
  }

  private void showNavigation() {
    LinearLayout layout = linear(LinearLayout.VERTICAL);
    layout.setPadding(dp(22), dp(8), dp(22), dp(12));
    layout.addView(text("Use arrows and OK in apps that do not support a pointer.", 13, 0xff465e6c));
    space(layout, 14);
    // labels and commands are parallel 3×3 grids, and an empty command marks a blank cell, which
    // leaves a plus-shaped pad of arrows around OK.
    String[][] labels = {{"", "↑", ""}, {"←", "OK", "→"}, {"", "↓", ""}};
    String[][] commands = {{"", "UP", ""}, {"LEFT", "ENTER", "RIGHT"}, {"", "DOWN", ""}};
    for (int r = 0; r < 3; r++) {
      LinearLayout row = row();
      for (int c = 0; c < 3; c++) {
        if (commands[r][c].isEmpty()) {
          // A blank View fills the same weighted cell, so the arrow keys stay lined up in their
          // columns.
          cell(row, new View(this), c == 0);
          continue;
        }
        final String command = commands[r][c];
        Button b = button(labels[r][c], false, () -> {
          if (client.isConnected()) client.button(command);
        });
        b.setContentDescription("TV " + command);
        // Enablement is read once when the dialog opens and is not refreshed, so the click handler
        // checks the connection again before sending.
        b.setEnabled(client.isConnected());
        b.setAlpha(client.isConnected() ? 1f : .4f);
        cell(row, b, c == 0);
      }
      layout.addView(row);
      space(layout, 8);
    }
    space(layout, 8);
    LinearLayout scroll = row();
    Button up = button("Scroll up", false, () -> {
      // The second argument is the vertical direction: -1 scrolls up and 1 scrolls down, sent only
      // while the pointer is ready.
      if (client.isPointerReady()) client.scroll(0, -1);
    });
    Button down = button("Scroll down", false, () -> {
      if (client.isPointerReady()) client.scroll(0, 1);
    });
    // Like the arrow keys, the scroll buttons are enabled from the pointer state at the moment the
    // dialog opens.
    up.setEnabled(client.isPointerReady());
    down.setEnabled(client.isPointerReady());
    cell(scroll, up, true);
    cell(scroll, down, false);
    layout.addView(scroll);
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        .setTitle("Navigation & scroll")
        .setView(layout)
        .setNegativeButton("Done", null)
        .show();
  }

  private void showHelp() {
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        .setTitle("Pairing help & privacy")
        .setMessage("1. Turn on your LG webOS TV. Keep the phone and TV on the same local network. Guest Wi-Fi or router client isolation can block discovery.\n\n"
            + "2. Tap Connect to TV. Search or enter the TV IP address from its network settings.\n\n"
            + "3. Accept the LG Cursor pairing request on the TV using your existing remote. If needed, enable LG Connect Apps or mobile TV control in TV settings.\n\n"
            + "4. Move the joystick, then tap the ball or Click at pointer. Some TV apps only accept the directional controls.\n\n"
            + "Privacy\nRemote commands stay on your local network. The saved TV address and pairing credentials stay on this phone. No account, ads or analytics are required. Use Forget pairing to clear access saved by this app.\n\n"
            + "Compatibility\nDesigned for webOS TVs in the 2023–2026 range, but not certified on every model. TV settings and firmware determine available features. LG Cursor is an independent app and is not affiliated with LG Electronics.")
        .setPositiveButton("Got it", null)
        .show();
  }

  /**
   * Only the text changes here; the status keeps whatever colour the last connect, disconnect or
   * error callback gave it.
   */
  @Override public void onStatus(String message) { status.setText(message); }

  /**
   * When pointer is false the remote buttons still turn on, but the joystick and click button stay
   * disabled and the status turns amber.
   */
  @Override public void onConnected(boolean pointer) {
    connecting = false;
    device.setText("LG TV · " + lastHost);
    status.setText(pointer ? "Connected · Pointer ready" : "Connected · Pointer unavailable on this TV");
    status.setTextColor(pointer ? ACCENT : 0xffffcf89);
    setControlState(true, pointer);
  }

  /**
   * Stops the joystick so no movement continues after the link drops, and resets the volume
   * readout to its placeholder.
   */
  @Override public void onDisconnected(String reason) {
    connecting = false;
    joystick.stop();
    status.setText(reason);
    status.setTextColor(DIM);
    volume.setText("—");
    setControlState(false, false);
  }

  @Override public void onVolume(int level, boolean muted) {
    // Muted takes precedence; a negative level means the number is unknown and shows the word
    // "Volume", while for example level 12 shows "12".
    volume.setText(muted ? "Muted" : level < 0 ? "Volume" : Integer.toString(level));
    muteButton.setText(muted ? "Unmute" : "Mute");
  }

  @Override public void onError(String message) {
    status.setText(message);
    status.setTextColor(0xffffcf89);
    connecting = false;
    // Controls are reset from the client's actual state rather than assumed disconnected, so an
    // error on a live connection leaves its buttons usable.
    setControlState(client.isConnected(), client.isPointerReady());
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override protected void onPause() {
    // Stopping the joystick and cancelling discovery keep the pointer from moving and the search
    // from running while the activity is in the background.
    joystick.stop();
    discovery.cancel();
    super.onPause();
  }

  @Override protected void onDestroy() {
    joystick.stop();
    // On destroy the discovery and client are closed rather than only cancelled or disconnected.
    discovery.close();
    client.close();
    super.onDestroy();
  }
}
