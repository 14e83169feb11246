package com.dalnofen.aroma;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleScanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ComponentActivity implements
        BleScanner.Listener, BleConnection.Listener {

    private static final int PROTO_GREEN = Color.rgb(66, 215, 157);
    private static final int PROTO_ORANGE = Color.rgb(251, 140, 0);
    private static final int PROTO_GOLD = Color.rgb(217, 144, 24);
    private static final int PROTO_BLUE_TEXT = Color.rgb(37, 136, 207);
    private static final int PROTO_SCREEN = Color.rgb(233, 238, 242);
    private static final int PROTO_LINE = Color.rgb(227, 231, 236);

    private AromaUi ui;
    private AromaText text;
    private final List<View> deviceActionButtons = new ArrayList<>();
    private AlertDialog feedbackDialog;
    private EditText feedbackInput;
    private LinearLayout feedbackImagesContainer;
    private Button feedbackPickButton;
    private TextView feedbackStatusView;
    private boolean feedbackSubmitting;
    private long feedbackEventId;
    private final List<FeedbackImage> feedbackImages;
    private final Button[] periodToggleButtons = new Button[3];
    /**
     * Indexed by period. Column 0 is start and column 1 is end here, and column 0 is spray and
     * column 1 is pause in the duration array.
     */
    private final Button[][] periodTimeButtons;
    private final Button[][] periodDurationButtons;
    private final View[] periodBodyViews;

    private AromaSchedule draftSchedule;

    /**
     * There is no equals override, so list removal and lookup of these objects work by reference.
     * The snapshot passed to the upload holds the same objects, which lets
     * removeUploadedFeedbackImages find them.
     */
    private static final class FeedbackImage {
        final Uri uri;
        final String fileName;
        final String contentType;
        final long sizeBytes;

        FeedbackImage(Uri uri, String fileName, String contentType, long sizeBytes) {
            this.uri = uri;
            this.fileName = fileName;
            this.contentType = contentType;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * Returns null, after setting a status message, when the type is not a supported image or the
     * size is over the limit. The resolver's MIME type wins, and the file extension is used only
     * when the resolver gives no recognised type.
     */
    private FeedbackImage inspectFeedbackImage(Uri uri) {
        String mimeType = DiagnosticsReporter.normalizedImageType(getContentResolver().getType(uri));
        String displayName = "";
        long size = -1L;
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) displayName = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception ignored) {
            // Some providers do not expose metadata; the name falls back to the
            // URI's last path segment below.
        }
        // getLastPathSegment can itself be null. safeFeedbackFileName turns that into the default
        // name.
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = uri.getLastPathSegment();
        }
        if (mimeType.isEmpty()) {
            mimeType = DiagnosticsReporter.normalizedImageType(contentTypeFromName(displayName));
        }
        if (mimeType.isEmpty()) {
            updateFeedbackStatus(text.feedbackUnsupportedImage(), AromaUi.DANGER);
            return null;
        }
        // Images larger than 5 MB are rejected.
        if (size > 5242880L) {
            updateFeedbackStatus(text.feedbackImageTooLarge(), AromaUi.DANGER);
            return null;
        }
        return new FeedbackImage(uri, safeFeedbackFileName(displayName), mimeType, size);
    }

    private String contentTypeFromName(String value) {
        // A fixed locale keeps lower-casing independent of the device language. For example
        // "PHOTO.JPG" maps to image/jpeg.
        String name = value == null ? "" : value.toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        return "";
    }

    /**
     * Line breaks become spaces and the name is capped at 80 characters. A null or blank value
     * becomes "feedback-image".
     */
    private String safeFeedbackFileName(String value) {
        if (value == null || value.trim().isEmpty()) return "feedback-image";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= 80 ? clean : clean.substring(0, 80);
    }

    /**
     * Duplicates are detected by the URI's string form, not by object identity.
     */
    private boolean containsFeedbackImage(Uri uri) {
        String key = uri.toString();
        for (FeedbackImage image : feedbackImages) {
            if (key.equals(image.uri.toString())) return true;
        }
        return false;
    }

    private void refreshFeedbackImages() {
        if (feedbackImagesContainer == null) return;
        feedbackImagesContainer.removeAllViews();
        if (feedbackImages.isEmpty()) {
            TextView empty = ui.text(text.feedbackNoImages(), 12, AromaUi.MUTED, false);
            empty.setPadding(0, ui.dp(4), 0, ui.dp(4));
            feedbackImagesContainer.addView(empty);
        } else {
            // Rows are built from a copy, so a change to feedbackImages during the loop cannot
            // break the iteration.
            for (FeedbackImage image : new ArrayList<>(feedbackImages)) {
                feedbackImagesContainer.addView(feedbackImageRow(image));
            }
        }
        refreshFeedbackButtons();
    }

    private View feedbackImageRow(FeedbackImage image) {
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        row.setBackground(ui.rounded(Color.rgb(248, 250, 252), ui.dp(14), Color.rgb(226, 232, 240)));

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setBackgroundColor(Color.rgb(226, 232, 240));
        try {
            preview.setImageURI(image.uri);
        } catch (Exception ignored) {
            // The preview is optional; the row is shown without it.
        }
        row.addView(preview, new LinearLayout.LayoutParams(ui.dp(52), ui.dp(52)));

        LinearLayout meta = ui.column();
        meta.setPadding(ui.dp(10), 0, ui.dp(8), 0);
        TextView fileName = ui.text(image.fileName, 13, AromaUi.INK, true);
        fileName.setSingleLine(true);
        fileName.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(fileName);
        TextView detail = ui.text(feedbackImageDetail(image), 12, AromaUi.MUTED, false);
        detail.setPadding(0, ui.dp(3), 0, 0);
        meta.addView(detail);
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));

        Button remove = ui.dangerButton(text.feedbackRemoveImage());
        remove.setTextSize(12f);
        remove.setEnabled(!feedbackSubmitting);
        remove.setAlpha(feedbackSubmitting ? 0.55f : 1f);
        remove.setOnClickListener(v -> {
            // The button is disabled only when the row is built, and a submission started later
            // does not rebuild the rows, so this check is what blocks removal mid-upload.
            if (feedbackSubmitting) return;
            feedbackImages.remove(image);
            refreshFeedbackImages();
            updateFeedbackStatus(text.feedbackImagesSelected(feedbackImages.size(), 3), AromaUi.MUTED);
        });
        row.addView(remove, new LinearLayout.LayoutParams(ui.dp(76), ui.dp(40)));
        return ui.withMargins(row, 0, 0, 0, ui.dp(8));
    }

    private String feedbackImageDetail(FeedbackImage image) {
        // A size of zero or less, including the -1 used when the provider reports none, is shown
        // as unknown.
        String size = image.sizeBytes > 0
                ? Formatter.formatShortFileSize(this, image.sizeBytes)
                : text.feedbackUnknownSize();
        return image.contentType + " · " + size;
    }

    private void submitFeedbackDialog() {
        // Ignores repeat taps while a submission is running and calls made before the dialog's
        // input exists.
        if (feedbackSubmitting || feedbackInput == null) {
            return;
        }
        String message = feedbackInput.getText().toString().trim();
        if (message.isEmpty()) {
            String tip = text.s(AromaText.Key.FEEDBACK_EMPTY);
            updateFeedbackStatus(tip, AromaUi.DANGER);
            updateHelper(tip);
            return;
        }
        // The snapshot fixes which images, and in what order, the upload refers to, whatever the
        // user removes later.
        List<FeedbackImage> pendingImages = new ArrayList<>(feedbackImages);
        reportUserFeedback(message, pendingImages);
    }

    private void setFeedbackSubmitting(boolean value) {
        feedbackSubmitting = value;
        refreshFeedbackButtons();
        if (feedbackInput != null) {
            // Once a result has recorded an event id, the message stays locked even after
            // submitting ends, so a retry cannot change text that was already saved.
            feedbackInput.setEnabled(!value && feedbackEventId <= 0L);
            feedbackInput.setAlpha(feedbackInput.isEnabled() ? 1f : 0.68f);
        }
        if (feedbackStatusView != null && value) {
            updateFeedbackStatus(text.feedbackSubmitting(), AromaUi.MUTED);
        }
    }

    private void refreshFeedbackButtons() {
        if (feedbackDialog != null) {
            Button submit = feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (submit != null) submit.setEnabled(!feedbackSubmitting);
            Button cancel = feedbackDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(!feedbackSubmitting);
        }
        if (feedbackPickButton != null) {
            // 3 is the attachment limit shared with the status text. The floor keeps the label
            // from showing a negative count.
            int remaining = Math.max(0, 3 - feedbackImages.size());
            feedbackPickButton.setText(text.feedbackChooseImages(remaining));
            feedbackPickButton.setEnabled(!feedbackSubmitting && remaining > 0);
            feedbackPickButton.setAlpha(feedbackPickButton.isEnabled() ? 1f : 0.55f);
        }
    }

    private void updateFeedbackStatus(String value, int color) {
        if (feedbackStatusView != null) {
            feedbackStatusView.setText(value == null ? "" : value);
            feedbackStatusView.setTextColor(color);
        }
    }

    private void handleFeedbackResult(
            DiagnosticsReporter.FeedbackResult result, List<FeedbackImage> pendingImages) {
        // The result may be delivered off the UI thread, so all view and state changes are posted
        // to it.
        runOnUiThread(() -> {
            setFeedbackSubmitting(false);
            // A zero or negative id leaves any earlier id in place, so a failed retry does not
            // forget the event created by a previous attempt.
            if (result.eventId > 0L) {
                feedbackEventId = result.eventId;
            }
            // Uploaded images are dropped before the success check, so after a partial failure the
            // list keeps only the images still to send and a retry does not upload the first ones
            // again.
            removeUploadedFeedbackImages(pendingImages, result.uploadedCount);
            if (result.success) {
                String message = text.s(AromaText.Key.FEEDBACK_SENT);
                updateHelper(message);
                if (feedbackDialog != null) feedbackDialog.dismiss();
                resetFeedbackState();
            } else {
                refreshFeedbackImages();
                String message = result.textSaved
                        ? text.feedbackTextSavedAttachmentFailed(result.message)
                        : text.feedbackSubmitFailed(result.message);
                updateFeedbackStatus(message, AromaUi.DANGER);
                updateHelper(message);
                setFeedbackSubmitting(false);
            }
        });
    }

    private void removeUploadedFeedbackImages(List<FeedbackImage> pendingImages, int uploadedCount) {
        // Assumes uploads finish in list order, so the first uploadedCount entries of the snapshot
        // are the sent ones. The cap keeps a count larger than the snapshot in range, and a count
        // of zero or less removes nothing.
        int count = Math.min(uploadedCount, pendingImages == null ? 0 : pendingImages.size());
        for (int index = 0; index < count; ++index) {
            feedbackImages.remove(pendingImages.get(index));
        }
    }

    private View controlPanel() {
        LinearLayout panel = ui.card();

        LinearLayout row = ui.row();
        Button command = commandToggleButton();
        Button fan = fanToggleButton();
        Button factoryReset = ui.dangerButton(text.s(AromaText.Key.FACTORY_RESET));
        factoryReset.setTextSize(12f);
        factoryReset.setOnClickListener(v -> confirmFactoryReset());
        deviceActionButtons.add(factoryReset);
        ui.addWeighted(row, command, null);
        ui.addWeighted(row, fan, null);
        ui.addWeighted(row, factoryReset, null);
        panel.addView(row);

        return panel;
    }

    private View parameterPanel() {
        LinearLayout panel = ui.column();
        panel.setPadding(0, 0, 0, 0);
        panel.setBackgroundColor(Color.WHITE);

        // Clears the per-period view references first, because the loop below registers fresh
        // ones.
        clearPeriodEditorViews();
        panel.addView(estimatePanel());
        panel.addView(workdayPicker());
        // The per-period view arrays are sized three, so the schedule must have at most three
        // periods.
        for (int i = 0; i < draftSchedule.periods.length; i++) {
            panel.addView(periodEditor(i));
        }

        LinearLayout lower = ui.column();
        lower.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        lower.setBackgroundColor(PROTO_SCREEN);
        Button save = ui.button(shortControlLabel("确定", "Save"), PROTO_GREEN, Color.WHITE);
        save.setTextSize(18f);
        save.setBackground(ui.rounded(PROTO_GREEN, ui.dp(6), Color.TRANSPARENT));
        save.setOnClickListener(v -> {
            // A failed oil-settings save stops the flow before the confirmation dialog.
            if (!saveOilSettings()) return;
            confirmSaveDraft();
        });
        lower.addView(save, new LinearLayout.LayoutParams(-1, ui.dp(46)));
        Button feedbackButton = ui.subtleButton(text.s(AromaText.Key.FEEDBACK));
        feedbackButton.setTextSize(14f);
        feedbackButton.setTextColor(Color.rgb(111, 122, 134));
        feedbackButton.setBackground(ui.rounded(
                Color.WHITE, ui.dp(6), Color.rgb(210, 216, 224)));
        feedbackButton.setOnClickListener(v -> showFeedbackDialog());
        LinearLayout.LayoutParams feedbackParams =
                new LinearLayout.LayoutParams(-1, ui.dp(38));
        feedbackParams.setMargins(0, ui.dp(8), 0, 0);
        lower.addView(feedbackButton, feedbackParams);

        panel.addView(lower);

        // Runs only after every period editor has registered its buttons, so all of them receive
        // the draft values.
        refreshDraftViews();
        return panel;
    }

    private View periodEditor(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];
        LinearLayout group = ui.column();
        group.setBackgroundColor(Color.WHITE);
        // The grey gap goes only between periods, never above the first one.
        if (index > 0) {
            View gap = new View(this);
            gap.setBackgroundColor(PROTO_SCREEN);
            group.addView(gap, new LinearLayout.LayoutParams(-1, ui.dp(4)));
        }

        LinearLayout title = ui.row();
        title.setPadding(ui.dp(12), 0, ui.dp(12), 0);
        TextView label = ui.text(text.s(AromaText.Key.PERIOD) + " " + (index + 1), 12, PROTO_GOLD, false);
        Button toggle = ui.button("●", period.enabled ? PROTO_ORANGE : Color.rgb(226, 232, 240), Color.WHITE);
        toggle.setTextSize(14f);
        toggle.setPadding(ui.dp(3), 0, ui.dp(3), 0);
        // The dot sits right when the period is on and left when it is off, giving the button a
        // switch look.
        toggle.setGravity((period.enabled ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        periodToggleButtons[index] = toggle;
        toggle.setOnClickListener(v -> togglePeriod(index));
        title.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(ui.dp(42), ui.dp(24));
        toggleParams.setMargins(ui.dp(8), 0, 0, 0);
        title.addView(toggle, toggleParams);
        group.addView(title, new LinearLayout.LayoutParams(-1, ui.dp(38)));

        LinearLayout body = ui.column();
        body.addView(periodTimeRow(index));
        body.addView(periodCycleRow(index));
        // A disabled period keeps its body view but hides it, so toggling can show it again
        // without rebuilding.
        body.setVisibility(period.enabled ? View.VISIBLE : View.GONE);
        periodBodyViews[index] = body;
        group.addView(body);
        return group;
    }

    private View periodTimeRow(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];

        Button start = compactValueButton(timeLabel(period.startHour, period.startMinute));
        start.setOnClickListener(v -> showTimePicker(index, true));
        periodTimeButtons[index][0] = start;

        Button end = compactValueButton(timeLabel(period.endHour, period.endMinute));
        end.setOnClickListener(v -> showTimePicker(index, false));
        periodTimeButtons[index][1] = end;

        return compactButtonRow(
                localizedCompactLabel("时间:"),
                text.s(AromaText.Key.START),
                start,
                text.s(AromaText.Key.END),
                end);
    }

    private View periodCycleRow(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];

        Button spray = compactValueButton(durationPickerLabel(period.spraySeconds));
        spray.setOnClickListener(v -> showDurationPicker(index, true));
        periodDurationButtons[index][0] = spray;

        Button pause = compactValueButton(durationPickerLabel(period.pauseSeconds));
        pause.setOnClickListener(v -> showDurationPicker(index, false));
        periodDurationButtons[index][1] = pause;

        return compactButtonRow(
                localizedCompactLabel("浓度:"),
                localizedCompactLabel("喷"),
                spray,
                localizedCompactLabel("停"),
                pause);
    }

    private View compactButtonRow(
            String label, String firstBadge, Button firstButton,
            String secondBadge, Button secondButton) {
        LinearLayout container = ui.column();
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        TextView title = ui.text(label, 13, Color.BLACK, false);
        title.setSingleLine(true);
        row.addView(title, new LinearLayout.LayoutParams(ui.dp(54), -2));
        TextView first = ui.text(firstBadge, 12, Color.rgb(139, 139, 139), false);
        first.setGravity(Gravity.CENTER);
        first.setSingleLine(true);
        row.addView(first, new LinearLayout.LayoutParams(ui.dp(43), -2));
        row.addView(firstButton, new LinearLayout.LayoutParams(0, ui.dp(34), 1f));
        TextView second = ui.text(secondBadge, 12, Color.rgb(139, 139, 139), false);
        second.setGravity(Gravity.CENTER);
        second.setSingleLine(true);
        row.addView(second, new LinearLayout.LayoutParams(ui.dp(43), -2));
        row.addView(secondButton, new LinearLayout.LayoutParams(0, ui.dp(34), 1f));
        container.addView(row, new LinearLayout.LayoutParams(-1, ui.dp(40)));
        View rule = new View(this);
        rule.setBackgroundColor(PROTO_LINE);
        container.addView(rule, new LinearLayout.LayoutParams(-1, ui.dp(1)));
        return container;
    }

    private Button compactValueButton(String value) {
        Button button = ui.button(value, Color.rgb(246, 247, 248), PROTO_BLUE_TEXT);
        button.setTextSize(13f);
        button.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        // TextView's minimum width and View's minimum width are separate limits. Both are cleared
        // so the weighted columns can shrink below a default button width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ui.rounded(
                Color.rgb(246, 247, 248), ui.dp(4), Color.TRANSPARENT));
        return button;
    }

    /**
     * Hours range 0–23 and minutes 0–59, shown with two digits, so 7 appears as "07".
     */
    private void showTimePicker(int index, boolean start) {
        AromaSchedule.Period period = draftSchedule.periods[index];
        int initialHour = start ? period.startHour : period.endHour;
        int initialMinute = start ? period.startMinute : period.endMinute;
        NumberPicker hour = numberPicker(0, 23, initialHour,
                value -> String.format(Locale.US, "%02d", value));
        NumberPicker minute = numberPicker(0, 59, initialMinute,
                value -> String.format(Locale.US, "%02d", value));

        LinearLayout picker = ui.row();
        picker.setGravity(Gravity.CENTER);
        picker.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0);
        picker.addView(pickerColumn(localizedCompactLabel("时"), hour));
        TextView separator = ui.text(":", 22, Color.rgb(83, 94, 108), false);
        separator.setGravity(Gravity.CENTER);
        picker.addView(separator, new LinearLayout.LayoutParams(ui.dp(24), -1));
        picker.addView(pickerColumn(localizedCompactLabel("分"), minute));

        String fieldLabel = text.s(start ? AromaText.Key.START : AromaText.Key.END);
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.PERIOD) + " " + (index + 1) + " " + fieldLabel)
                .setView(picker)
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .setPositiveButton(text.s(AromaText.Key.DONE), (dialog, which) -> {
                    // The draft is updated before the refresh, so the buttons show the new time.
                    updatePeriodTime(index, start, hour.getValue(), minute.getValue());
                    refreshDraftViews();
                    appendLog("时间段 " + (index + 1) + " " + fieldLabel + "："
                            + timeLabel(hour.getValue(), minute.getValue()));
                })
                .show();
    }

}
