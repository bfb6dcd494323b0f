/*
 * Shows a screen that sends typed requests to the connected server, waits for the reply with the
 * matching id and shows it as wrapped, pretty-printed JSON lines that are paged locally. Init
 * builds the query box, a grid of request buttons and paging buttons. A click goes through
 * request, which stores the request id and a start time. Each render polls for the reply, which
 * then updates access level, version, protocol, the allowed request types and server paging before
 * the lines are rebuilt. Render also works out how many lines fit, and the update*Buttons methods
 * re-derive button state from these shared fields after each change.
 */
package com.melvavo.client.screen;

import com.melvavo.core.MelvaVoLog;
import com.melvavo.network.ClientNetworkState;
import com.melvavo.network.ClientNetworkTransport;
import com.melvavo.network.NetworkRequestType;
import com.melvavo.network.payload.MelvaVoResponsePayload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class NetworkApiScreen extends MelvaVoScreen {
	private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Ten seconds in nanoseconds; pollResponse compares the elapsed System.nanoTime against it.
	 */
	private static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

	// State fields that must survive method_25426() re-runs (resize, GUI scale change).
	// The query text is carried over from the previous query box and an existing
	// responseText is re-wrapped instead of being reset.
	private class_342 queryBox;
	private String queryValue = "";
	/**
	 * Server page buttons and activatePrimarySelection re-send this type, and updateRequestButtons
	 * marks its button as selected.
	 */
	private NetworkRequestType requestType = NetworkRequestType.OVERVIEW;
	/**
	 * Blank means no reply is awaited; otherwise pollResponse uses this id as the key to take the
	 * reply.
	 */
	private String requestId = "";
	private int page;
	private String status = "Choose a request. Overview is available to players by default; detailed data may require operator access.";
	private List<String> responseLines = List.of();
	private final List<class_4185> requestButtons = new ArrayList<>();
	private class_4185 serverPrevButton;
	private class_4185 serverNextButton;
	private class_4185 linePrevButton;
	private class_4185 lineNextButton;
	/**
	 * First response line drawn; linePageSize is recomputed on every render, and 0 means the area
	 * is under 10 px tall, so line paging and scrolling do nothing.
	 */
	private int lineOffset;
	private int linePageSize = 1;
	private int responseBottom;
	/**
	 * Zero means no timer is running; together with a non-blank requestId it marks the request as
	 * waiting.
	 */
	private long requestStartedNanos;
	/**
	 * Ignored until permissionsKnown is true, so every button stays usable until the server
	 * reports its permissions.
	 */
	private final EnumSet<NetworkRequestType> allowedRequests = EnumSet.allOf(NetworkRequestType.class);
	private boolean permissionsKnown;
	private String serverAccess = "unknown";
	private String serverVersion = "";
	private String serverProtocol = "";
	/**
	 * serverHasMore only counts when serverPageKnown is true; both are reset when a request is
	 * sent, so the next-page button waits for the reply.
	 */
	private boolean serverHasMore;
	private boolean serverPageKnown;
	private boolean initialized;
	private boolean compactApiLayout;
	private int requestRows = 1;
	private int requestRowStep = 22;
	/**
	 * Kept unwrapped so that a re-init can wrap it again at the new width.
	 */
	private String responseText = "";

	public NetworkApiScreen(class_437 parent) {
		super(MelvaVoTranslations.component("MelvaVo / Server API"), parent);
	}

	@Override
	protected void method_25426() {
		// The old box's text has to be read before a new box replaces it below on every run.
		if (queryBox != null) queryValue = queryBox.method_1882();

		boolean firstInit = !initialized;
		// Reset shared network state and server capabilities only on the first run; a resize keeps
		// them, so a pending request id survives.
		if (firstInit) {
			ClientNetworkState.clear();
			permissionsKnown = false;
			allowedRequests.clear();
			allowedRequests.addAll(EnumSet.allOf(NetworkRequestType.class));
			serverAccess = "unknown";
			serverVersion = "";
			serverProtocol = "";
			initialized = true;
		}

		this.queryBox = new class_342(field_22793, workspaceLeft(), contentTop(), workspaceWidth(), 20,
			MelvaVoTranslations.component("query / graph node id"));
		this.queryBox.method_1880(256);
		this.queryBox.method_1852(queryValue);
		// The listener keeps queryValue in step with typing, so the next re-init restores the
		// text.
		this.queryBox.method_1863(value -> queryValue = value);
		this.method_37063(queryBox);

		RequestAction[] requests = {
			new RequestAction("Overview", NetworkRequestType.OVERVIEW),
			new RequestAction("Search", NetworkRequestType.SEARCH),
			new RequestAction("Diagnostics", NetworkRequestType.DIAGNOSTICS),
			new RequestAction("Object", NetworkRequestType.OBJECT),
			new RequestAction("Graph", NetworkRequestType.GRAPH),
			new RequestAction("Runtime", NetworkRequestType.RUNTIME)
		};
		int gap = 6;
		this.compactApiLayout = compactHeight();
		// Compact: (width + gap) / 42, clamped to 1..3; e.g. width 120 gives 126 / 42 = 3 columns
		// and width 60 gives 66 / 42 = 1.
		int columns = compactApiLayout
			? Math.min(3, Math.max(1, (workspaceWidth() + gap) / (36 + gap)))
			: responsiveColumns(6, 74, gap);
		// Ceiling division: 6 requests in 4 columns gives (6 + 3) / 4 = 2 rows; render uses
		// requestRows and requestRowStep to place the status line below the grid.
		this.requestRows = (requests.length + columns - 1) / columns;
		this.requestRowStep = compactApiLayout ? 20 : 22;
		int buttonWidth = gridCellWidth(columns, gap);
		int gridTop = contentTop() + 26;
		this.requestButtons.clear();
		for (int i = 0; i < requests.length; i++) {
			int col = i % columns;
			int row = i / columns;
			RequestAction action = requests[i];
			String tip = "Request " + action.label() + " data from the connected server.";
			String label = compactApiLayout ? compactRequestLabel(action.type()) : action.label();
			// Each lambda captures its own action, so a click requests that type starting from
			// page 0.
			class_4185 button = this.addButton(workspaceLeft() + col * (buttonWidth + gap), gridTop + row * requestRowStep, buttonWidth, label,
				tip, () -> this.request(action.type(), 0));
			this.requestButtons.add(button);
		}
		// In the compact layout only the two server page buttons go in the footer, and the
		// response area gets the full content height; the line buttons are nulled so the update
		// methods skip them.
		if (compactApiLayout) {
			int navY = footerButtonY();
			int navCell = 28;
			this.serverPrevButton = this.addButton(workspaceLeft(), navY, navCell, "<", "Previous server result page.", () -> this.request(requestType, Math.max(0, page - 1)));
			this.serverNextButton = this.addButton(workspaceLeft() + navCell + 4, navY, navCell, ">", "Next server result page.", () -> this.request(requestType, page + 1));
			this.linePrevButton = null;
			this.lineNextButton = null;
			this.responseBottom = contentBottom();
		} else {
			int navGap = 6;
			// Four cells with three gaps, each at least 42 wide; e.g. width 300 gives (300 - 18) /
			// 4 = 70.
			int navCell = Math.max(42, (workspaceWidth() - navGap * 3) / 4);
			int navY = contentBottom() - 22;
			this.responseBottom = navY - 6;
			this.serverPrevButton = this.addButton(workspaceLeft(), navY, navCell, "< Server", "Previous server result page.", () -> this.request(requestType, Math.max(0, page - 1)));
			this.serverNextButton = this.addButton(workspaceLeft() + (navCell + navGap), navY, navCell, "Server >", "Next server result page.", () -> this.request(requestType, page + 1));
			this.linePrevButton = this.addButton(workspaceLeft() + (navCell + navGap) * 2, navY, navCell, "< Lines", "Previous page of local response lines.", this::previousLines);
			this.lineNextButton = this.addButton(workspaceLeft() + (navCell + navGap) * 3, navY, navCell, "Lines >", "Next page of local response lines.", this::nextLines);
		}
		this.addBackButton();
		// On re-init the kept text is wrapped again at the new width; on the first run it is
		// empty.
		if (!responseText.isBlank()) {
			rebuildResponseLines();
		}
		updateLineButtons();
		updateServerButtons();
		updateRequestButtons();
		// The automatic overview request comes after the buttons exist; its reply supplies the
		// access level and the allowed types.
		if (firstInit) {
			request(NetworkRequestType.OVERVIEW, 0);
		}
	}

	private String compactRequestLabel(NetworkRequestType type) {
		// The switch has no default, so any new NetworkRequestType constant needs a case here.
		return switch (type) {
			case OVERVIEW -> "Over";
			case SEARCH -> "Search";
			case DIAGNOSTICS -> "Diag";
			case OBJECT -> "Obj";
			case GRAPH -> "Graph";
			case RUNTIME -> "Run";
		};
	}
	private void request(NetworkRequestType type, int targetPage) {
		// A type is blocked only after the server has reported its permissions.
		if (permissionsKnown && !allowedRequests.contains(type)) {
			this.status = "Request unavailable for server access level " + serverAccess + ": " + type.wireName();
			updateRequestButtons();
			return;
		}
		try {
			this.requestType = type;
			this.page = Math.max(0, targetPage);
			this.lineOffset = 0;
			// If the transport throws, requestType and page already hold the new values and the
			// old lines stay on screen.
			this.requestId = ClientNetworkTransport.requestFromServer(type, queryBox == null ? "" : queryBox.method_1882(), page, pageSizeFor(type));
			this.requestStartedNanos = System.nanoTime();
			this.serverPageKnown = false;
			this.serverHasMore = false;
			this.status = "Request sent: " + type.wireName() + " page " + page;
			// Clearing the lines and serverPageKnown keeps next-page off until this reply arrives.
			this.responseLines = List.of();
			updateLineButtons();
			updateServerButtons();
			updateRequestButtons();
		} catch (RuntimeException exception) {
			this.requestId = "";
			this.requestStartedNanos = 0L;
			this.status = "Request failed: " + exception.getMessage();
			// After a failure, paging counts as known with no more pages, so next-page stays off.
			this.serverPageKnown = true;
			this.serverHasMore = false;
			updateServerButtons();
			updateRequestButtons();
			MelvaVoLog.LOGGER.error("Server API request failed", exception);
		}
	}

	private int pageSizeFor(NetworkRequestType type) {
		// DIAGNOSTICS pages by 5 entries and every other type by 20.
		return type == NetworkRequestType.DIAGNOSTICS ? 5 : 20;
	}

	private void previousLines() {
		// With no room for lines, paging is a no-op.
		if (linePageSize <= 0) return;
		this.lineOffset = Math.max(0, lineOffset - linePageSize);
		updateLineButtons();
	}

	private void nextLines() {
		if (linePageSize <= 0) return;
		this.lineOffset = clampOffset(lineOffset + linePageSize, responseLines.size(), linePageSize);
		updateLineButtons();
	}

	@Override
	protected boolean scrollContent(int direction) {
		if (linePageSize <= 0) return false;
		int previous = lineOffset;
		// Returns whether the offset moved, so a scroll at either end reports false.
		lineOffset = scrollOffset(lineOffset, responseLines.size(), linePageSize, direction);
		updateLineButtons();
		return previous != lineOffset;
	}


	private void updateLineButtons() {
		lineOffset = clampOffset(lineOffset, responseLines.size(), linePageSize);
		if (linePrevButton != null) linePrevButton.field_22763 = lineOffset > 0;
		// Next-page is on only when lines remain past the visible page; e.g. offset 20, page 10
		// and 35 lines gives 30 < 35.
		if (lineNextButton != null) lineNextButton.field_22763 = lineOffset + linePageSize < responseLines.size();
	}

	private void updateServerButtons() {
		// Both server buttons are off while waiting; next-page also needs a reply that reported
		// more pages.
		boolean waiting = requestStartedNanos > 0L && !requestId.isBlank();
		if (serverPrevButton != null) serverPrevButton.field_22763 = !waiting && page > 0;
		if (serverNextButton != null) serverNextButton.field_22763 = !waiting && serverPageKnown && serverHasMore;
	}

	private void updateRequestButtons() {
		// Buttons are matched by index, so this order must match the requests array in
		// method_25426.
		NetworkRequestType[] values = {
			NetworkRequestType.OVERVIEW, NetworkRequestType.SEARCH, NetworkRequestType.DIAGNOSTICS,
			NetworkRequestType.OBJECT, NetworkRequestType.GRAPH, NetworkRequestType.RUNTIME
		};
		for (int i = 0; i < requestButtons.size() && i < values.length; i++) {
			class_4185 button = requestButtons.get(i);
			button.field_22763 = !permissionsKnown || allowedRequests.contains(values[i]);
			setSelected(button, values[i] == requestType);
		}
	}

	@Override
	protected boolean focusPrimarySearch() {
		if (queryBox == null) return false;
		this.method_25395(queryBox);
		queryBox.method_25365(true);
		return true;
	}

	@Override
	protected boolean activatePrimarySelection() {
		// Re-sends the current type and page, e.g. after the query text has changed.
		request(requestType, page);
		return true;
	}

	private void pollResponse() {
		if (requestId.isBlank()) return;
		MelvaVoResponsePayload response = ClientNetworkState.take(requestId).orElse(null);
		if (response == null) {
			// Times out only while a timer is running; otherwise it keeps waiting.
			if (requestStartedNanos > 0L && System.nanoTime() - requestStartedNanos >= REQUEST_TIMEOUT_NANOS) {
				this.requestId = "";
				this.requestStartedNanos = 0L;
				this.status = "No server response after 10s · check server MelvaVo/network/protocol";
				this.responseLines = wrapLines(List.of(
					"The request timed out without a MelvaVo response.",
					"Possible causes: server mod missing, networking disabled, connection issue, or incompatible protocol.",
					"This does not modify the server or local snapshot."
				), workspaceWidth() - 8);
				this.lineOffset = 0;
				this.serverPageKnown = true;
				this.serverHasMore = false;
				updateServerButtons();
				updateLineButtons();
			}
			return;
		}
		// Id and timer are cleared before parsing, so the buttons leave the waiting state even
		// when the JSON is bad.
		requestStartedNanos = 0L;
		requestId = "";
		status = response.responseType() + " / " + response.status() + " / server page " + response.page();
		try {
			JsonElement parsed = JsonParser.parseString(response.json());
			// Capabilities are read only from a successful overview reply.
			if (response.responseType().equals(NetworkRequestType.OVERVIEW.wireName()) && "ok".equals(response.status())) {
				updateServerCapabilities(parsed);
				String versionPart = serverVersion.isBlank() ? "" : " · MelvaVo " + serverVersion;
				String protocolPart = serverProtocol.isBlank() ? "" : " · protocol " + serverProtocol;
				status += " · access " + serverAccess + versionPart + protocolPart;
			} else if ("permission_denied".equals(response.status())) {
				// Only the type just requested is removed, and permissions become known so its
				// button is disabled while the others keep their state.
				allowedRequests.remove(requestType);
				permissionsKnown = true;
				updateRequestButtons();
			}
			updateServerPagination(parsed, response.status());
			this.responseText = PRETTY.toJson(parsed);
			rebuildResponseLines();
		} catch (RuntimeException ignored) {
			this.serverPageKnown = true;
			this.serverHasMore = false;
			this.responseText = response.json();
			rebuildResponseLines();
		}
		this.lineOffset = 0;
		updateServerButtons();
		updateLineButtons();
	}


	private void rebuildResponseLines() {
		// Wrap width is at least 40; the clamp uses a page size of at least 1 because linePageSize
		// can be 0.
		this.responseLines = responseText.isBlank() ? List.of() : wrapLines(responseText.lines().toList(), Math.max(40, workspaceWidth() - 8));
		this.lineOffset = clampOffset(lineOffset, responseLines.size(), Math.max(1, linePageSize));
	}

	private void updateServerPagination(JsonElement parsed, String responseStatus) {
		serverPageKnown = true;
		serverHasMore = false;
		// Only an ok reply with an object root can offer more pages.
		if (!("ok".equals(responseStatus) && parsed != null && parsed.isJsonObject())) return;
		JsonObject root = parsed.getAsJsonObject();
		// A top-level hasMore wins; otherwise the first hasMore found in data.relations and then
		// data.events.
		if (root.has("hasMore") && !root.get("hasMore").isJsonNull()) {
			serverHasMore = root.get("hasMore").getAsBoolean();
			return;
		}
		JsonElement dataElement = root.get("data");
		if (dataElement == null || !dataElement.isJsonObject()) return;
		JsonObject data = dataElement.getAsJsonObject();
		for (String nested : List.of("relations", "events")) {
			JsonElement nestedElement = data.get(nested);
			if (nestedElement == null || !nestedElement.isJsonObject()) continue;
			JsonObject nestedObject = nestedElement.getAsJsonObject();
			if (nestedObject.has("hasMore") && !nestedObject.get("hasMore").isJsonNull()) {
				serverHasMore = nestedObject.get("hasMore").getAsBoolean();
				return;
			}
		}
	}

	private void updateServerCapabilities(JsonElement parsed) {
		if (parsed == null || !parsed.isJsonObject()) return;
		JsonElement dataElement = parsed.getAsJsonObject().get("data");
		if (dataElement == null || !dataElement.isJsonObject()) return;
		JsonObject data = dataElement.getAsJsonObject();
		if (data.has("accessLevel") && !data.get("accessLevel").isJsonNull()) {
			this.serverAccess = data.get("accessLevel").getAsString();
		}
		if (data.has("modVersion") && !data.get("modVersion").isJsonNull()) {
			this.serverVersion = data.get("modVersion").getAsString();
		}
		if (data.has("networkProtocol") && !data.get("networkProtocol").isJsonNull()) {
			this.serverProtocol = data.get("networkProtocol").getAsString();
		}
		// The server list replaces the set; names that do not parse are skipped, so an empty or
		// unknown list disables every request button.
		if (data.has("allowedRequests") && data.get("allowedRequests").isJsonArray()) {
			allowedRequests.clear();
			for (JsonElement element : data.getAsJsonArray("allowedRequests")) {
				if (element == null || element.isJsonNull()) continue;
				NetworkRequestType.parse(element.getAsString()).ifPresent(allowedRequests::add);
			}
			this.permissionsKnown = true;
			updateRequestButtons();
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// Polling on each frame is how replies and timeouts get noticed.
		pollResponse();
		drawBackground(graphics);
		drawFooter(graphics);
		// Below the grid: e.g. two non-compact rows put it at contentTop + 26 + 44 + 4 =
		// contentTop + 74.
		int statusY = contentTop() + 26 + requestRows * requestRowStep + (compactApiLayout ? 2 : 4);
		String statusLine = responseLines.isEmpty() ? status
			: status + " | local lines " + pageLabel(lineOffset, responseLines.size(), linePageSize);
		// The error colour is chosen by matching text in the status.
		boolean statusError = status.contains("failed") || status.contains("denied") || status.startsWith("No server response");
		graphics.method_51433(field_22793, fit(statusLine, workspaceWidth()), workspaceLeft(), statusY,
			statusError ? ERROR : INFO, false);
		int y = statusY + (compactApiLayout ? 11 : 18);
		int linesBottom = responseBottom;
		int availableHeight = Math.max(0, linesBottom - y);
		// 11 px per line; e.g. 120 px available gives 10 lines, and under 10 px gives 0.
		this.linePageSize = availableHeight < 10 ? 0 : Math.max(1, availableHeight / 11);
		this.lineOffset = clampOffset(lineOffset, responseLines.size(), linePageSize);
		int end = Math.min(responseLines.size(), lineOffset + linePageSize);
		// The loop also stops when a line's 9 px height would pass the bottom.
		for (int i = lineOffset; i < end && y + 9 <= linesBottom; i++, y += 11) {
			graphics.method_51433(field_22793, tr(responseLines.get(i)), workspaceLeft() + 4, y, TEXT, false);
		}
		// Button states are refreshed because the page size may have changed this frame.
		updateLineButtons();
		super.method_25394(graphics, mouseX, mouseY, partialTick);
	}

	private record RequestAction(String label, NetworkRequestType type) {}
}
