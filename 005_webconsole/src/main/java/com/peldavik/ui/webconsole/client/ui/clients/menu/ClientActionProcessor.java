/*
 * Turns a context-menu action on one or more selected clients into a deregister confirmation
 * dialog or a status page opened in a new window. Callers first hand over the current id-to-client
 * map with setProcessor, and then call processAction with a menu key and the selected ids. The
 * selection is filtered against that map before any work is done. Confirmed deregistrations reach
 * outside code only through observers registered with addDeregisterClientObserver.
 */
package com.peldavik.ui.webconsole.client.ui.clients.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionKeys.OperationTypeClient;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OperationOnListDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientActionProcessor implements ActionProcessable {

    public static interface WidgetMessages extends Messages {

        @DefaultMessage("You are about to deregister the following clients. Are you sure?")
        @Description("Help information for deregister client operation")
        public String deregisterHelpInfo();

        @DefaultMessage("Deregister unavailable client")
        @Description("Title for deregister dialog box")
        public String deregisterClient();

        @DefaultMessage("Deregister")
        @Description("Button text")
        public String deregisterButtonText();

        @DefaultMessage("Cancel")
        @Description("Button text")
        public String cancelButtonText();

        @DefaultMessage("Open status page")
        @Description("Menu item")
        public String openStatusPage();

        @DefaultMessage("Clients")
        @Description("Target name")
        public String target();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private final Observable<String> statusPageObservable = Observable.createObservable();
    /**
     * Carries the id list that the user confirmed in the deregister dialog.
     */
    private final Observable<List<String>> deregisterClientObservable = Observable.createObservable();

    /**
     * Holds the reference passed to setProcessor, so later changes to that map are seen by the
     * filter and by the switch at action time; while it is null, any handled key fails.
     */
    private Map<String, Client> clientMap;

    public HandlerRegistration addStatusPageObserver(final Observer<String> observer) {
        return statusPageObservable.registerObserver(observer);
    }

    public HandlerRegistration addDeregisterClientObserver(Observer<List<String>> observer) {
        return deregisterClientObservable.registerObserver(observer);
    }

    /*
     * The processor will have an inner state that will hold the necessary entities from which we
     * will extract the data
     */
    public void setProcessor(Map<String, Client> clientMap) {
        this.clientMap = clientMap;
    }

    /*
     * Processes a single entity.
     * NOTE: Please, use the processor after passing through the setProcessor method.
     */
    @Override
    public void processAction(final MenuKey key, final String id) {
        // Wraps the single id in a set so single and multi selections share the same filtering
        // path.
        processAction(key, Sets.newHashSet(id));
    }

    @Override
    public void processAction(MenuKey key, Set<String> selection) {
        // A key that is not the name of an OperationTypeClient constant is ignored, so foreign
        // menu keys are a no-op here.
        if (Tools.isInEnum(key.getKey(), OperationTypeClient.class)) {
            OperationTypeClient operation = OperationTypeClient.valueOf(key.getKey());
            // Iterables.filter returns a lazy view, and copying it into a new set runs the
            // predicate once, now. For example, DEREGISTER on {a, b}, where a's service can be
            // deleted and b is no longer in the map, gives {a}.
            Iterable<String> reducedSelection = filterSelection(selection, operation);
            processOperationTypeClient(operation, Sets.newHashSet(reducedSelection));
        }
    }

    private void processOperationTypeClient(OperationTypeClient operation, Set<String> selection) {
        switch (operation) {
        case DEREGISTER:
            // Ids absent from the map are skipped, and each dialog row pairs the id with its
            // service name.
            Set<IdNamePair> entities = Sets.newHashSet();
            for (String id : selection) {
                if (clientMap.containsKey(id)) {
                    entities.add(
                            new IdNamePair(id, clientMap.get(id).getService().getServiceName()));
                }
            }
            // The dialog title is the deregisterClient text with "s" appended.
            new OperationOnListDialogBox(entities, MESSAGES.deregisterClient() + "s",
                    MESSAGES.deregisterHelpInfo(), MESSAGES.deregisterButtonText(),
                    MESSAGES.cancelButtonText(), MESSAGES.target(), false)
                    .addConfirmObserver(new Observer<List<String>>() {
                        @Override
                        public void update(List<String> confirmedList) {
                            // The confirmed list is forwarded unchanged, so observers receive only
                            // what the user kept in the dialog.
                            deregisterClientObservable.notifyObservers(confirmedList);
                        }
                    });
            break;
        case GO_TO_STATUS_SERVER:
            // Filtering can empty the selection, for example when the client vanished after an
            // update.
            if (selection.isEmpty()) {
                return;
            }
            // Only one status page is opened; with several ids, the one chosen depends on HashSet
            // iteration order.
            Client client = clientMap.get(selection.iterator().next());
            if (client == null) {
                return;
            }
            Window.open(generateTargetAddress(client.getClientUuid()), "_blank", "");
            break;
        }
    }

    private Iterable<String> filterSelection(Set<String> selection,
            final OperationTypeClient operation) {
        if (operation == null) {
            return selection;
        }
        return Iterables.filter(selection, new Predicate<String>() {
            @Override
            public boolean apply(String id) {
                final Client client = clientMap.get(id);
                // this case happens when we have an update and the entity
                // disappeared
                if (client == null) {
                    return false;
                }
                switch (operation) {
                case DEREGISTER:
                    // Deregistration is offered only for clients whose service reports
                    // canBeDeleted.
                    return client.getService().canBeDeleted();
                case GO_TO_STATUS_SERVER:
                    return true;
                default:
                    throw new IllegalStateException(
                            "Unknown client type operation: " + operation);
                }
            }
        });
    }
    
    /**
     * Builds the module base URL followed by "proxy/" and the client uuid, so the page is served
     * through this console's own base path.
     */
    private static final String generateTargetAddress(String clientUuid) {
        return com.google.gwt.core.client.GWT.getModuleBaseURL() + "proxy/" + clientUuid;
    }
}
