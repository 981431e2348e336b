/*
 * Shows a progress dialog for an analysis query and lets the user download the query's HTML report
 * once it finishes. The dialog never fetches progress itself. It publishes the query id through an
 * observable, and an outside observer answers by calling setData. setData then either schedules
 * one more request two seconds later or stops polling when the query has ended. The deny button
 * asks for cancellation of a running query through a second observable, and the confirm button is
 * enabled only after a DONE status.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.utils.Browser;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;

import java.util.concurrent.TimeUnit;

public class QueryDialog extends ConfirmationDialogBoxGeneric {
    public enum QueryType {
        ANALYZE_VOLUME,
        ANALYZE_FILES
    }

    /**
     * The title is chosen by the query type's enum name, and "File query" is the fallback.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("File query")
        @Description("Title for dialog box")
        @AlternateMessage({
                "ANALYZE_VOLUME", "Analyze volume query",
                "ANALYZE_FILES", "Analyze files query"
        })
        String titleDialog(@Select QueryType type);

        @DefaultMessage("Download report")
        @Description("Button label")
        String showReport();

        @DefaultMessage("Query Progress")
        @Description("Header")
        String progressHeader();

        @DefaultMessage("Processed {0}/{1} nodes, {2}/{3} volumes")
        @Description("Message")
        String progressMessage(String nodesProcessed, String nodesTotal, String volumesDone, String volumesTotal);
    }
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Two seconds, which is 2000 ms, cast to int because Timer.schedule takes an int delay.
     */
    private static final int GET_QUERY_PROGRESS_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(2);

    /**
     * Each notification carries the query id and means "progress is wanted". Observers reply
     * through setData.
     */
    private final Observable<String> requestQueryProgressObservable = Observable.createObservable();
    private final Observable<String> requestCancelQueryObservable = Observable.createObservable();

    private final QueryType type;
    private final String queryId;
    private final Timer timer;
    /**
     * Holds the last status received. It is null before the first reply or after a null reply, and
     * both button handlers read it.
     */
    private GetQueryProgress progress;
    private final HTML messageLabel;

    public QueryDialog(QueryType type, String queryId) {
        super.setText(MESSAGES.titleDialog(type));
        super.setDialogBoxMaxWidthInPx(470);

        this.type = type;
        this.queryId = queryId;

        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getConfirmButton().setText(MESSAGES.showReport());
        // Stays disabled until a DONE status arrives.
        super.getConfirmButton().setEnabled(false);

        super.addDialogHeader(MESSAGES.progressHeader(), false);

        // Shows zeros until the first progress reply arrives.
        messageLabel = new HTML(MESSAGES.progressMessage("0", "0", "0", "0"));
        messageLabel.getElement().getStyle().setWidth(470, Style.Unit.PX);
        messageLabel.addStyleName(APPStyle.getCss().label14_17_M());
        addDialogEntry(messageLabel);

        // A one-shot timer that is rescheduled only inside setData, so polling advances one reply
        // at a time.
        timer = new Timer() {
            @Override
            public void run() {
                requestQueryProgressObservable.notifyObservers(queryId);
            }
        };

        // The first request goes out at once instead of after the two-second delay.
        requestQueryProgressObservable.notifyObservers(queryId);
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        return false;
    }

    public HandlerRegistration addRequestQueryProgress(Observer<String> observer) {
        return requestQueryProgressObservable.registerObserver(observer);
    }

    public HandlerRegistration addCancelQuery(Observer<String> observer) {
        return requestCancelQueryObservable.registerObserver(observer);
    }

    /**
     * A null reply means no data yet, so the timer is scheduled again and the label is left
     * unchanged.
     */
    public void setData(GetQueryProgress progress) {
        this.progress = progress;

        if (progress == null) {
            timer.schedule(GET_QUERY_PROGRESS_TIMEOUT_MS);
            return;
        }

        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        // For example, RUNNING with 3 of 10 nodes processed shows a spinner followed by "Processed
        // 3/10 nodes, …", and another request follows in 2000 ms.
        switch (progress.getQueryStatus()) {
            case RUNNING:
                super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
                super.getConfirmButton().setEnabled(false);
                builder.append(SharedIcons.SPINNER).appendHtmlConstant("&nbsp&nbsp");
                timer.schedule(GET_QUERY_PROGRESS_TIMEOUT_MS);
                break;

            // Only DONE enables the report button. Both DONE and CANCELLED turn the deny button
            // into a plain close button.
            case DONE:
                super.getDenyButton().setText(SharedMessages.MESSAGES.close());
                super.getConfirmButton().setEnabled(true);
                timer.cancel();
                break;

            case CANCELLED:
                super.getDenyButton().setText(SharedMessages.MESSAGES.close());
                super.getConfirmButton().setEnabled(false);
                timer.cancel();
                break;

            default:
                // Any status other than these three stops the update with an exception.
                throw new IllegalStateException("Unknown query state: " + progress.getQueryStatus());
        }

        // The counts are formatted with the shared number format and inserted as HTML after the
        // optional spinner.
        builder.appendHtmlConstant(MESSAGES.progressMessage(
                XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getItemsProcessed()),
                XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getItemsTotal()),
                XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getVolumesDone()),
                XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getVolumesTotal())));
        messageLabel.setHTML(builder.toSafeHtml());
    }

    public String getQueryId() {
        return queryId;
    }

    @Override
    protected void processYesClick() {
        // The dialog closes in every case, and a download follows only for a DONE query.
        hide();
        if (progress != null && progress.getQueryStatus() == GetQueryProgress.Status.DONE) {
            String volumeAnalyzeReportHtml = progress.getVolumeAnalyzeReportHtml();
            if (volumeAnalyzeReportHtml == null || volumeAnalyzeReportHtml.isEmpty()) {
                // A missing or empty report opens a tab with a notice instead of downloading.
                Tools.openContentInNewTab("No report is available");
                return;
            }

            // For example, ANALYZE_FILES with query id "q7" produces the file name
            // "analyze_files_report_q7.html".
            Browser.downloadContent(
                    volumeAnalyzeReportHtml,
                    type.name().toLowerCase() + "_report_" + queryId + ".html",
                    "text/html;charset=utf-8");
        }
    }

    @Override
    protected void processNoClick() {
        // The server cancel is requested while the query is running or its status is not yet
        // known. After DONE or CANCELLED this button only closes the dialog.
        if (progress == null || progress.getQueryStatus() == GetQueryProgress.Status.RUNNING) {
            requestCancelQueryObservable.notifyObservers(queryId);
        }

        // Cancelling the timer stops any pending poll, so no progress request fires after the
        // dialog closes.
        timer.cancel();
        hide();
    }
}
