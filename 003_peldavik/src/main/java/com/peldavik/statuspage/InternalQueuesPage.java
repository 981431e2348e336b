/*
 * Builds a page listing every executor found in ExecutorRegistry with its worker load, queue fill
 * and, when several priorities exist, per-priority counts. render asks collectQueues for a sorted
 * map from executor label to preformatted HTML, then writes one two-column row per entry.
 * collectQueues formats each executor's worker status and queue status through the describe
 * helpers and appendPriorities, wrapping the result in a pre block.
 */
package com.peldavik.statuspage;

import com.google.common.collect.Maps;
import com.peldavik.foundation.concurrent.ExecutorRegistry;
import com.peldavik.foundation.concurrent.ManagedExecutor;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.concurrent.RecordHolder;
import com.peldavik.foundation.concurrent.TaggedRecord;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InternalQueuesPage extends StatusModule {
    /**
     * Shared across requests; maps the integer keys of the queue-status attributes map to the
     * priority printed after "p ".
     */
    private final PriorityRange priorityNames = new PriorityRange();

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, "Queues");
        builder.append("<table class=\"mainTable\">\n");
        // Rows come out in key order because collectQueues returns a TreeMap.
        for (Map.Entry<String, String> executorInfo : collectQueues()
                .entrySet()) {
            builder.append("<tr class=\"mainTable\"><td>");
            builder.append(executorInfo.getKey());
            builder.append("</td><td>");
            builder.append(executorInfo.getValue());
            builder.append("</td></tr>");
        }
        builder.append("</table>");
        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Internal Queues";
    }

    @Override
    public String getPath() {
        return "/queues";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    /**
     * Synchronized on the page, so concurrent requests build their maps one at a time. Each key
     * joins the registry entry's key and the executor's canonical class name with a line break;
     * two executors under one entry with the same class produce one key, and the later executor's
     * text is kept.
     */
    private synchronized Map<String, String> collectQueues() {
        final Map<String, String> queues = Maps.newTreeMap();
        for (Map.Entry<String, Collection<ManagedExecutor>> entry : ExecutorRegistry.getExecutors()) {
            final Collection<ManagedExecutor> executors = entry.getValue();
            for (ManagedExecutor executor : executors) {
                // The pre block keeps the "\n" that appendPriorities adds visible as a line break.
                final StringBuffer infoBuffer = new StringBuffer("<pre>");
                infoBuffer.append(
                        describeWorkers(executor.getWorkerStatus()) + "<br>");
                infoBuffer.append(
                        describeElements(executor.getQueueStatus()) + "<br>");
                appendPriorities(executor, infoBuffer);
                infoBuffer.append("</pre>");
                queues.put(entry.getKey() + "<br>"
                        + executor.getClass().getCanonicalName(), infoBuffer.toString());
            }
        }
        return queues;
    }

    /**
     * Prints "Workers busy: startOffset/sequenceNumber" and adds endOffset with the description
     * only when endOffset is positive; for example 3, 8 and 0 give "Workers busy: 3/8", while
     * endOffset 2 with description "x" gives "Workers busy: 3/8 2 stalled: x".
     */
    private String describeWorkers(RecordHolder workerStatus) {
        return "Workers busy: " + workerStatus.startOffset + "/"
                + workerStatus.sequenceNumber
                + (workerStatus.endOffset > 0
                        ? " " + workerStatus.endOffset + " stalled: "
                                + workerStatus.description
                        : "");
    }

    /**
     * A null label leaves nothing after the line break; for example updatedAt 4, createdAt 10 and
     * no label give "Queue elements: 4/10<br>".
     */
    private String describeElements(TaggedRecord elements) {
        return "Queue elements: " + elements.updatedAt + "/" + elements.createdAt
                + "<br>" + (elements.label != null ? elements.label : "");
    }

    private void appendPriorities(ManagedExecutor executor,
            StringBuffer sb) {
        // With zero or one attribute entry nothing is appended; otherwise each entry becomes "p
        // <priority>:<count> " and the line ends with a newline.
        if (executor.getQueueStatus().attributes.size() > 1) {
            for (Map.Entry<Integer, Long> entry : executor
                    .getQueueStatus().attributes.entrySet()) {
                sb.append("p ");
                sb.append(priorityNames.toPriority(entry.getKey()));
                sb.append(":");
                sb.append(entry.getValue());
                sb.append(" ");
            }
            sb.append("\n");
        }
    }
}
