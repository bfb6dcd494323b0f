/*
 * Renders a scan report into one self-contained HTML page with inline CSS and a small filtering
 * script. Both entry points append the same sections in the same order to a StringBuilder: header
 * and navigation, overview, fix state, investigation groups, per-mod groups, current findings,
 * historical evidence, runtime, profiler, integrations, version impact and the collapsible
 * inventory tables. write streams that buffer to a UTF-8 file one section at a time, and render
 * returns the whole page as a string. A RenderContext built once up front splits diagnostics into
 * current and historical lists and holds fix-availability totals that the header, overview and
 * findings sections all reuse. Dynamic text goes through e() for sanitizing and HTML escaping, and
 * long lists are capped by a detail limit that is clamped to at least 1. The footer script relies
 * on the element ids and data attributes emitted by diagnostics and renderDiagnosticCard, so those
 * names must change together.
 */
package com.melvavo.report;

import com.melvavo.ReleaseMetadata;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticAttribution;
import com.melvavo.diagnostics.DiagnosticOccurrence;
import com.melvavo.diagnostics.DiagnosticPriority;
import com.melvavo.diagnostics.DiagnosticSeverity;
import com.melvavo.diff.DiagnosticDelta;
import com.melvavo.diff.DiffEntry;
import com.melvavo.diff.VersionImpactReport;
import com.melvavo.fixes.FixCapability;
import com.melvavo.fixes.FixCapabilityTotals;
import com.melvavo.fixes.FixSafetyLevel;
import com.melvavo.integration.IntegrationStatus;
import com.melvavo.model.dependency.DependencyInfo;
import com.melvavo.model.loot.LootInfo;
import com.melvavo.model.mod.ModInfo;
import com.melvavo.model.mod.ModOrigin;
import com.melvavo.model.recipe.RecipeInfo;
import com.melvavo.model.resource.ResourceInfo;
import com.melvavo.model.tag.TagInfo;
import com.melvavo.model.worldgen.WorldgenInfo;
import com.melvavo.platform.PlatformFrameworks;
import com.melvavo.runtime.CrashFinding;
import com.melvavo.runtime.PerformanceSummary;
import com.melvavo.runtime.RuntimeState;
import com.melvavo.runtime.RuntimeWindow;
import com.melvavo.runtime.profile.RuntimeProfileSummary;
import com.melvavo.util.ExportSanitizer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no fields; every helper is static, so one instance can render any number of reports and
 * the two public paths share all rendering code.
 */
public final class HtmlReportWriter {

    /**
     * Convenience overload with no live fix capabilities. The empty map makes
     * FixAvailability.liveAssessed false, so the Apply-ready cards, the READY/PLAN_ONLY/BLOCKED
     * filter options and the capability badges are left out of the page.
     */
    public void write(Path target, ReportData report, int detailLimit) throws IOException {
        write(target, report, detailLimit, Map.of());
    }

    /**
     * Streaming variant of render. Parent directories are created first because
     * Files.newBufferedWriter, with its default options, creates or truncates the file but does
     * not create missing directories. Each section is flushed to the writer as soon as it has been
     * appended, so the buffer never holds more than about one section.
     */
    public void write(Path target, ReportData report, int detailLimit,
                      Map<String, FixCapability> capabilities) throws IOException {
        Files.createDirectories(target.getParent());
        // Clamps the per-section cap: zero or a negative value becomes 1, so every capped table
        // still shows at least one entry. For example, a detailLimit of -5 gives a limit of 1, and
        // 200 stays 200.
        int limit = Math.max(1, detailLimit);
        // The context, including the fix previews for every current diagnostic, is built before
        // the file is opened. If building it throws, the existing target file has not been
        // truncated yet.
        RenderContext context = renderContext(report, capabilities);
        // Try-with-resources closes the writer and flushes its buffer on both success and
        // exception. If a section throws partway through, the chunks already flushed stay in the
        // file.
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            // One buffer is reused for every section. flushChunk empties it after each write,
            // which is why a smaller initial capacity than render's is enough here.
            StringBuilder html = new StringBuilder(64_000);

            appendHeader(html, report, context);
            flushChunk(writer, html);

            sectionSummary(html, report, context.current(), context.historical(), context.fixAvailability());
            flushChunk(writer, html);

            fixState(html, report.fixState());
            flushChunk(writer, html);

            investigationGroups(html, report);
            flushChunk(writer, html);

            modGroups(html, report, context.current());
            flushChunk(writer, html);

            diagnostics(html, report, context.current(), limit, context.fixAvailability());
            flushChunk(writer, html);

            historicalEvidence(html, context.historical());
            flushChunk(writer, html);

            runtime(html, report.runtime());
            flushChunk(writer, html);

            runtimeProfiler(html, report.runtimeProfile());
            flushChunk(writer, html);

            integrations(html, report.integrations());
            flushChunk(writer, html);

            versionImpact(html, report.versionImpact(), limit);
            flushChunk(writer, html);

            // Anchor for the nav "Inventory" link. It is not flushed on its own; the flush after
            // the mods dataset writes it out together with that section.
            html.append("<div id=\"inventory\"></div>");

            mods(html, report.snapshot().mods(), limit, report.snapshot().loader());
            flushChunk(writer, html);

            recipes(html, report.snapshot().recipes(), limit);
            flushChunk(writer, html);

            tags(html, report.snapshot().tags(), limit);
            flushChunk(writer, html);

            loot(html, report.snapshot().loot(), limit);
            flushChunk(writer, html);

            worldgen(html, report.snapshot().worldgen(), limit);
            flushChunk(writer, html);

            resources(html, report.snapshot().resources(), limit);
            flushChunk(writer, html);

            // The footer carries the filtering script. It must come after every section because
            // the script runs immediately and looks up the findings elements, which must already
            // exist in the document.
            appendFooter(html);
            flushChunk(writer, html);
        }
    }

    /**
     * Package-private string overload without live capabilities, so the output matches the file
     * written by the three-argument write for the same report and limit.
     */
    String render(ReportData report, int detailLimit) {
        return render(report, detailLimit, Map.of());
    }

    /**
     * Builds the whole page in memory. The section order must stay in step with write, so that
     * file output and string output contain the same markup.
     */
    String render(ReportData report, int detailLimit, Map<String, FixCapability> capabilities) {
        int limit = Math.max(1, detailLimit);
        RenderContext context = renderContext(report, capabilities);
        // A larger initial capacity than write uses, because the whole page stays in this buffer
        // until toString.
        StringBuilder html = new StringBuilder(112_000);

        appendHeader(html, report, context);
        sectionSummary(html, report, context.current(), context.historical(), context.fixAvailability());
        fixState(html, report.fixState());
        investigationGroups(html, report);
        modGroups(html, report, context.current());
        diagnostics(html, report, context.current(), limit, context.fixAvailability());
        historicalEvidence(html, context.historical());
        runtime(html, report.runtime());
        runtimeProfiler(html, report.runtimeProfile());
        integrations(html, report.integrations());
        versionImpact(html, report.versionImpact(), limit);
        html.append("<div id=\"inventory\"></div>");
        mods(html, report.snapshot().mods(), limit, report.snapshot().loader());
        recipes(html, report.snapshot().recipes(), limit);
        tags(html, report.snapshot().tags(), limit);
        loot(html, report.snapshot().loot(), limit);
        worldgen(html, report.snapshot().worldgen(), limit);
        resources(html, report.snapshot().resources(), limit);
        appendFooter(html);
        return html.toString();
    }

    /**
     * Values computed once per render and shared by several sections. current and historical
     * together partition report.diagnostics(), and fixAvailability covers only the current list.
     */
    private record RenderContext(
            List<Diagnostic> current,
            List<Diagnostic> historical,
            FixAvailability fixAvailability
    ) {
    }

    /**
     * Applies isHistorical twice, so each diagnostic ends up in exactly one of the two lists, and
     * keeps the report's original order within each. Fix availability is computed from the current
     * list only, so historical crash evidence never adds to safety or readiness counts.
     */
    private static RenderContext renderContext(ReportData report,
                                               Map<String, FixCapability> capabilities) {
        List<Diagnostic> current = currentDiagnostics(report.diagnostics());
        List<Diagnostic> historical = historicalDiagnostics(report.diagnostics());
        return new RenderContext(
                current,
                historical,
                buildFixAvailability(report, current, capabilities)
        );
    }

    /**
     * Writes the already escaped HTML collected so far and clears the buffer,
     * so sections are streamed to the writer one chunk at a time.
     */
    private static void flushChunk(BufferedWriter writer, StringBuilder html)
            throws IOException {
        // Skips the write when a section appended nothing, such as a null fix state or an empty
        // investigation list.
        if (html.isEmpty()) {
            return;
        }
        // Copies the buffer's characters into the BufferedWriter and then resets the length to
        // zero. That keeps the allocated capacity for the next section instead of creating a new
        // builder.
        writer.append(html);
        html.setLength(0);
    }

    /**
     * Opens the document and writes the stylesheet, the hero banner with its health verdict, the
     * navigation bar and the summary cards. Priority counts come from diagnosticSummary, which
     * counts the full scan, not from the possibly smaller list of diagnostics included in the
     * page.
     */
    private static void appendHeader(StringBuilder html, ReportData report,
                                     RenderContext context) {
        html.append("""
<!doctype html><html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>MelvaVo Report</title><style>
:root{color-scheme:dark;--bg:#090d12;--panel:#111821;--panel2:#151e29;--line:#263342;--text:#edf4fb;--muted:#91a1b2;--blue:#68b8ff;--green:#64d69a;--yellow:#f4c95d;--orange:#ff9d5c;--red:#ff7474;--critical:#ff5277}
*{box-sizing:border-box}html{scroll-behavior:smooth}body{font-family:Inter,ui-sans-serif,system-ui,-apple-system,Segoe UI,sans-serif;background:linear-gradient(180deg,#0b1118 0,#090d12 360px);color:var(--text);margin:0;line-height:1.45}
main{max-width:1280px;margin:auto;padding:28px 22px 64px;min-width:0}.muted{color:var(--muted)}code{font-family:ui-monospace,SFMono-Regular,Consolas,monospace;background:#0a1017;border:1px solid #202c39;padding:2px 6px;border-radius:6px;overflow-wrap:anywhere;word-break:break-word;max-width:100%}
.hero{border:1px solid #2a3b4c;background:radial-gradient(circle at 85% 0,#17314a 0,transparent 35%),linear-gradient(145deg,#121c27,#0e151e);border-radius:18px;padding:24px;margin-bottom:14px;box-shadow:0 18px 50px #0005}.hero-top{display:flex;gap:18px;justify-content:space-between;align-items:flex-start;flex-wrap:wrap}.hero h1{font-size:clamp(1.8rem,4vw,2.65rem);margin:0 0 6px;letter-spacing:-.03em}.hero-meta{font-size:.88rem;color:var(--muted)}
.health{min-width:260px;border-radius:14px;padding:13px 15px;border:1px solid}.health strong{display:block;font-size:1.05rem;margin-bottom:2px}.health-error{background:#33181b;border-color:#6c3036;color:#ffd5d8}.health-warning{background:#332a15;border-color:#665326;color:#ffe9a8}.health-ok{background:#153024;border-color:#2a6248;color:#c7f6dd}
.nav{position:sticky;top:0;z-index:20;margin:0 0 18px;padding:9px 10px;display:flex;gap:8px;flex-wrap:wrap;background:#0d141ddd;border:1px solid #22303e;border-radius:12px;backdrop-filter:blur(10px)}.nav a{color:#c7d8e8;text-decoration:none;padding:6px 10px;border-radius:8px;font-size:.88rem}.nav a:hover{background:#1b2734;color:#fff}
.cards{display:grid;grid-template-columns:repeat(auto-fit,minmax(150px,1fr));gap:10px;margin:14px 0 20px}.card{background:var(--panel);border:1px solid var(--line);border-radius:13px;padding:14px}.card span{font-size:.8rem;text-transform:uppercase;letter-spacing:.06em;color:var(--muted)}.card b{font-size:1.65rem;display:block;margin-top:2px}.card.danger b{color:var(--red)}.card.warn b{color:var(--yellow)}.card.good b{color:var(--green)}
section,.dataset{background:var(--panel);border:1px solid var(--line);border-radius:15px;margin:14px 0;padding:18px;scroll-margin-top:65px;min-width:0;max-width:100%}section h2{margin:0 0 14px;font-size:1.35rem;overflow-wrap:anywhere}.section-head{display:flex;justify-content:space-between;gap:12px;align-items:center;flex-wrap:wrap;margin-bottom:12px;min-width:0}.section-head>*{min-width:0}.section-head h2{margin:0}.count-chip{font-size:.82rem;color:var(--muted);background:#0c131b;border:1px solid #263544;padding:4px 8px;border-radius:999px;overflow-wrap:anywhere}
.overview-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(280px,1fr));gap:12px}.info-box{background:var(--panel2);border:1px solid #233140;border-radius:12px;padding:14px}.info-box h3{margin:0 0 10px;font-size:1rem}.kv{display:grid;grid-template-columns:minmax(110px,.7fr) 1.3fr;gap:7px 12px;font-size:.9rem}.kv>div{min-width:0;overflow-wrap:anywhere;word-break:break-word}.kv div:nth-child(odd){color:var(--muted)}.kv div:nth-child(even){overflow-wrap:anywhere}
.priority-grid,.severity-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(95px,1fr));gap:8px}.priority-tile,.sev-tile{border:1px solid #2b3948;background:#0d141c;border-radius:10px;padding:10px}.priority-tile b,.sev-tile b{display:block;font-size:1.45rem}.priority-critical b,.priority-high b,.sev-critical b,.badge.critical,.badge.error{color:var(--red)}.priority-medium b,.sev-warning b,.badge.warning{color:var(--yellow)}.priority-low b{color:#9fd0ff}.sev-info b,.badge.info{color:var(--blue)}
.explain{margin:10px 0 0;padding:10px 11px;background:#0c131b;border:1px solid #263544;border-radius:9px;color:#b8c8d7;font-size:.84rem;min-width:0;max-width:100%;overflow-wrap:anywhere;word-break:break-word}.explain>*{min-width:0;max-width:100%}.explain ul{min-width:0;max-width:100%}.explain li{overflow-wrap:anywhere;word-break:break-word}.tech-details{margin-top:12px;border-top:1px solid #25313f;padding-top:10px}.tech-details summary,.diag-details summary,.dataset>summary,.history-item summary{cursor:pointer;color:#bdd0e2;font-weight:650}.tech-details[open] summary,.diag-details[open] summary{margin-bottom:10px}
.top-list{display:grid;gap:8px;min-width:0}.investigation-list{display:grid;gap:10px;min-width:0;max-width:100%}.investigation{border:1px solid #2a3948;border-left:4px solid #52687b;border-radius:12px;background:#101821;padding:14px;min-width:0;max-width:100%}.investigation.priority-critical,.investigation.priority-high{border-left-color:var(--red)}.investigation.priority-medium{border-left-color:var(--yellow)}.investigation.priority-low{border-left-color:#7fb9e8}.investigation-head{display:flex;justify-content:space-between;gap:12px;align-items:flex-start;min-width:0;max-width:100%}.investigation-head>*{min-width:0;max-width:100%}.investigation-title{font-size:1.06rem;font-weight:800;overflow-wrap:anywhere;word-break:break-word}.investigation-links{display:flex;gap:7px;flex-wrap:wrap;margin-top:8px;min-width:0;max-width:100%}.investigation-links a{font-size:.8rem;overflow-wrap:anywhere;word-break:break-word;max-width:100%}.investigation-context{margin-top:10px;padding:10px;background:#0c131b;border:1px solid #263544;border-radius:9px;font-size:.84rem;min-width:0;max-width:100%;overflow-wrap:anywhere;word-break:break-word}.investigation-targets{display:flex;gap:6px;flex-wrap:wrap;margin-top:8px;min-width:0;max-width:100%}.investigation-targets code{font-size:.76rem;max-width:100%}.action-plan{margin-top:12px;padding:12px;background:#0b141d;border:1px solid #2a3c4d;border-radius:10px;min-width:0;max-width:100%}.action-plan-title{font-weight:800;margin-bottom:8px;overflow-wrap:anywhere}.action-plan ol{margin:0;padding-left:22px;min-width:0;max-width:100%}.action-plan li{margin:7px 0;overflow-wrap:anywhere;word-break:break-word}.action-plan li::marker{color:var(--blue);font-weight:800}.action-plan-step{font-weight:750}.action-plan-values{display:flex;gap:6px;flex-wrap:wrap;margin-top:5px;min-width:0;max-width:100%}.action-plan-values code{font-size:.76rem;max-width:100%}.action-plan-notes{margin:5px 0 0;padding-left:18px;color:#c4d1dc;min-width:0;max-width:100%}.action-plan-notes li{margin:3px 0;overflow-wrap:anywhere;word-break:break-word}.top-issue{display:grid;grid-template-columns:auto minmax(0,1fr) auto;gap:10px;align-items:start;text-decoration:none;color:inherit;background:#101821;border:1px solid #2b3948;border-radius:11px;padding:11px;min-width:0;max-width:100%}.top-issue>*{min-width:0}.top-issue:hover{background:#14202c;border-color:#3a5268}.top-rank{width:28px;height:28px;border-radius:8px;display:grid;place-items:center;background:#0a1118;color:#9db2c4;font-weight:800}.top-title{font-weight:750;overflow-wrap:anywhere;word-break:break-word}.top-impact{font-size:.84rem;color:#aebdca;margin:3px 0 0;overflow-wrap:anywhere;word-break:break-word}.top-related{font-size:.78rem;color:var(--muted);margin-top:4px;overflow-wrap:anywhere;word-break:break-word}
.mod-groups{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:8px;min-width:0;max-width:100%}.mod-group{appearance:none;text-align:left;color:inherit;background:#101821;border:1px solid #2a3948;border-radius:11px;padding:11px;cursor:pointer;min-width:0;max-width:100%;overflow:hidden}.mod-group:hover,.mod-group.active{border-color:#52789a;background:#14202c}.mod-group strong{display:block;overflow-wrap:anywhere;word-break:break-word}.mod-group .mod-id{font:.78rem ui-monospace,SFMono-Regular,Consolas,monospace;color:#91a8bc;margin-top:2px;overflow-wrap:anywhere;word-break:break-word}.mod-group .mod-counts{font-size:.8rem;color:#b7c7d5;margin-top:7px;overflow-wrap:anywhere}
.diag-toolbar{display:grid;grid-template-columns:minmax(220px,1fr) repeat(4,minmax(120px,180px));gap:8px;margin:0 0 10px;min-width:0;max-width:100%}.diag-toolbar>*{min-width:0}.diag-toolbar input,.diag-toolbar select,.diag-actions button{width:100%;min-width:0;background:#0b1219;color:var(--text);border:1px solid #2a3949;border-radius:9px;padding:9px 10px}.diag-actions{display:flex;gap:8px;flex-wrap:wrap;margin:0 0 14px;min-width:0;max-width:100%}.diag-actions button{width:auto;cursor:pointer}.diag-actions button:hover{background:#162230}.diag-list{display:grid;gap:10px;min-width:0;max-width:100%}.diagnostic{border:1px solid #2a3847;border-left:4px solid #4b6074;border-radius:12px;background:#101720;padding:14px;min-width:0;max-width:100%}.diagnostic[data-priority="CRITICAL"],.diagnostic[data-priority="HIGH"]{border-left-color:var(--red)}.diagnostic[data-priority="MEDIUM"]{border-left-color:var(--yellow)}.diagnostic[data-priority="LOW"]{border-left-color:#7fb9e8}.diagnostic[data-priority="INFO"]{border-left-color:#52687b}.diag-top{display:flex;justify-content:space-between;gap:12px;align-items:flex-start;min-width:0;max-width:100%}.diag-top>*{min-width:0;max-width:100%}.diag-title{font-size:1.04rem;font-weight:750;margin:2px 0 5px;overflow-wrap:anywhere;word-break:break-word}.badges{display:flex;gap:6px;flex-wrap:wrap;margin:7px 0;min-width:0;max-width:100%}.badge{font-size:.73rem;font-weight:750;letter-spacing:.025em;border:1px solid #314150;background:#0b1219;border-radius:999px;padding:3px 7px;color:#c3d3e2;max-width:100%;overflow-wrap:anywhere}.badge.priority-critical,.badge.priority-high{color:#ff9a9a;border-color:#63383d}.badge.priority-medium{color:#f4cf73;border-color:#5f522e}.badge.priority-low{color:#9fd0ff}.badge.priority-info{color:#9eacb9}.badge.fix-safe{color:var(--green);border-color:#34624c}.badge.fix-conditional{color:var(--yellow);border-color:#5f522e}.badge.fix-manual,.badge.fix-unsupported{color:#aab4bf;border-color:#384653}.diag-impact{margin:9px 0;color:#dbe6ef;overflow-wrap:anywhere;word-break:break-word;min-width:0;max-width:100%}.suggestions{margin:9px 0 0;padding-left:20px;min-width:0;max-width:100%}.suggestions li{margin:4px 0;overflow-wrap:anywhere;word-break:break-word}.suggestions li::marker{color:var(--green)}.actors{font-size:.86rem;color:#aab9c8;margin-top:8px;overflow-wrap:anywhere;word-break:break-word;min-width:0;max-width:100%}.diag-details{margin-top:10px;padding-top:9px;border-top:1px solid #23313e;min-width:0;max-width:100%}.diag-details .kv{font-size:.84rem}.raw-description{white-space:pre-wrap;background:#0b1118;border:1px solid #202c38;border-radius:9px;padding:10px;color:#aebdca;font-size:.82rem;max-height:240px;max-width:100%;overflow:auto;overflow-wrap:anywhere;word-break:break-word}.empty-filter{display:none;text-align:center;color:var(--muted);padding:24px}
.history-list{display:grid;gap:8px;min-width:0;max-width:100%}.history-item{background:#0e151d;border:1px solid #2a3744;border-radius:10px;padding:0 12px;min-width:0;max-width:100%}.history-item summary{padding:11px 0;overflow-wrap:anywhere;word-break:break-word}.history-body{padding:0 0 12px;min-width:0;max-width:100%}.history-note{background:#17191d;border:1px solid #393630;color:#d8caa7;border-radius:9px;padding:10px;margin-bottom:12px;overflow-wrap:anywhere;word-break:break-word}
table{width:100%;border-collapse:collapse;font-size:.87rem}th,td{padding:8px 9px;border-bottom:1px solid #25313f;text-align:left;vertical-align:top;overflow-wrap:anywhere;word-break:break-word}th{color:#b9c9d8;font-weight:650;background:#141d27}tr:last-child td,tr:last-child th{border-bottom:0}.table-wrap{overflow:auto;max-width:100%;border:1px solid #25313f;border-radius:10px;-webkit-overflow-scrolling:touch}.table-wrap table{margin:0}
.dataset{padding:0;overflow:hidden}.dataset>summary{list-style:none;display:flex;justify-content:space-between;align-items:center;padding:15px 18px;background:#111923}.dataset>summary::-webkit-details-marker{display:none}.dataset>summary:after{content:'+';color:var(--muted);font-size:1.2rem}.dataset[open]>summary:after{content:'–'}.dataset-body{padding:0 18px 18px}.dataset-note{font-size:.83rem;color:var(--muted)}
.critical,.error{color:var(--red)}.warning{color:var(--yellow)}.info{color:var(--blue)}a{color:var(--blue)}h3{margin-top:20px}ul{padding-left:22px}
@media(max-width:900px){.diag-toolbar{grid-template-columns:1fr 1fr}.top-issue{grid-template-columns:auto minmax(0,1fr)}.top-issue>span:last-child{grid-column:2}}
@media(max-width:760px){main{padding:16px 10px 40px}.hero{padding:18px}.health{min-width:0;width:100%}.overview-grid{grid-template-columns:1fr}.diag-toolbar{grid-template-columns:1fr}.diag-top{display:block}.kv{grid-template-columns:1fr}.kv div:nth-child(odd){margin-top:5px;font-size:.8rem}.nav{position:static}.top-issue{grid-template-columns:auto minmax(0,1fr)}.mod-groups{grid-template-columns:minmax(0,1fr)}.dataset>summary{gap:10px;min-width:0}.dataset>summary>*{min-width:0}}
</style></head><body><main>
""");
        List<Diagnostic> current = context.current();
        List<Diagnostic> historical = context.historical();
        FixAvailability fixAvailability = context.fixAvailability();
        // Counts are keyed by enum name. A priority with no entry in the map counts as zero, so a
        // scan with no MEDIUM findings simply has no MEDIUM key.
        Map<String, Integer> currentPriorityCounts =
                report.diagnosticSummary().currentPriorityCounts();
        int criticalPriority = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.CRITICAL.name(), 0);
        int highPriority = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.HIGH.name(), 0);
        int mediumPriority = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.MEDIUM.name(), 0);
        int lowPriority = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.LOW.name(), 0);
        int infoPriority = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.INFO.name(), 0);
        // Anything not INFO counts as needing attention. For example, a currentTotal of 12 with 5
        // INFO gives 7, and that 7 appears on the "Needs attention" card.
        int needsAttention = report.diagnosticSummary().currentTotal() - infoPriority;

        // Picks the banner colour from the worst non-zero bucket. Any critical or high finding
        // gives health-error. Otherwise any medium or low finding gives health-warning. Only
        // all-zero actionable counts give health-ok, whatever the INFO count is.
        String healthClass = criticalPriority > 0 || highPriority > 0
                ? "health-error"
                : mediumPriority > 0 || lowPriority > 0 ? "health-warning" : "health-ok";
        // The title follows the single highest non-zero priority. For example, critical 0, high 0,
        // medium 3 gives "Review recommended", and all zeros give "No action required".
        String healthTitle = criticalPriority > 0
                ? "Immediate attention recommended"
                : highPriority > 0
                ? "Action recommended"
                : mediumPriority > 0 ? "Review recommended"
                : lowPriority > 0 ? "Low-priority review" : "No action required";
        // Builds the subtitle. Critical appears only when non-zero, high, medium and low always
        // appear, and INFO is appended only when present. For example, critical 0, high 1, medium
        // 2, low 0 and info 3 give "1 high · 2 medium · 0 low · 3 informational total".
        StringBuilder healthText = new StringBuilder();
        if (criticalPriority > 0) {
            healthText.append(criticalPriority).append(" critical priority · ");
        }
        healthText.append(highPriority).append(" high · ")
                .append(mediumPriority).append(" medium · ")
                .append(lowPriority).append(" low");
        if (infoPriority > 0) {
            healthText.append(" · ").append(infoPriority).append(" informational total");
        }

        // Environment and report metadata line. The scan status is written as its enum name, and
        // the historical evidence count is added only when the context's historical list is
        // non-empty.
        html.append("<header class=\"hero\"><div class=\"hero-top\"><div>")
                .append("<h1>MelvaVo Report</h1>")
                .append("<div class=\"hero-meta\">Minecraft ").append(e(report.snapshot().minecraftVersion()))
                .append(" · ").append(e(report.snapshot().loader())).append(" ")
                .append(e(report.snapshot().loaderVersion()))
                .append(" · Java ").append(e(report.snapshot().javaVersion()))
                .append("</div></div>")
                .append("<div class=\"health ").append(healthClass).append("\">")
                .append("<strong>").append(e(healthTitle)).append("</strong><span>")
                .append(e(healthText.toString())).append("</span></div></div>")
                .append("<div class=\"hero-meta\" style=\"margin-top:12px\">Generated: ")
                .append(e(report.generatedAt())).append(" · MelvaVo ")
                .append(e(report.releaseVersion())).append(" · report format ")
                .append(e(report.formatVersion())).append(" · schema ")
                .append(e(report.schema().schemaVersion())).append(" · scan ")
                .append(report.scanSummary().status().name())
                .append(report.fromCache() ? " · snapshot cache used" : "")
                .append(historical.isEmpty() ? "" : " · " + historical.size() + " historical evidence")
                .append("</div></header>");

        // Optional links are emitted under the same conditions their sections use to render, so no
        // link points at a missing id. Findings, Performance and Inventory are always linked
        // because those sections or anchors are always written.
        html.append("<nav class=\"nav\"><a href=\"#overview\">Overview</a>");
        if (report.fixState() != null) html.append("<a href=\"#fix-state\">Fix state</a>");
        if (!report.investigationGroups().isEmpty()) html.append("<a href=\"#investigations\">Investigations</a>");
        // buildModGroups is run here only to decide whether to show the link. modGroups and
        // diagnostics each rebuild the same grouping from the same inputs.
        if (!buildModGroups(report, current).isEmpty()) html.append("<a href=\"#by-mod\">By mod</a>");
        html.append("<a href=\"#diagnostics\">Findings</a>");
        if (!historical.isEmpty()) html.append("<a href=\"#historical\">Historical</a>");
        html.append("<a href=\"#runtime\">Performance</a>")
                .append("<a href=\"#inventory\">Inventory</a></nav>");

        html.append("<div class=\"cards\">");
        // The critical card appears only when there is at least one critical finding. High, medium
        // and low cards are always shown, even when they are zero.
        if (criticalPriority > 0) issueCard(html, "Critical priority", criticalPriority, "danger");
        issueCard(html, "High priority", highPriority, "danger");
        issueCard(html, "Medium priority", mediumPriority, "warn");
        issueCard(html, "Low priority", lowPriority, "");
        // "good" styling is added only when nothing needs attention, and an empty extra class
        // leaves the plain card style.
        issueCard(html, "Needs attention", needsAttention,
                needsAttention == 0 ? "good" : "");
        issueCard(html, "Investigations",
                report.investigationSummary().groups(),
                report.investigationSummary().groups() == 0 ? "good" : "");
        // Live readiness cards appear only when a non-empty capability map was supplied. Otherwise
        // no Apply-ready count is shown at all, not even zero.
        if (fixAvailability.liveAssessed()) {
            issueCard(html, "Apply ready (verified)", fixAvailability.ready(),
                    fixAvailability.ready() == 0 ? "" : "good");
            issueCard(html, "Plan / preparation", fixAvailability.planOnly(), "");
            issueCard(html, "Apply blocked", fixAvailability.blocked(),
                    fixAvailability.blocked() == 0 ? "" : "warn");
        }
        // History cards need a fix state that is both present and available. An unavailable state
        // shows its error in the fix-state section instead.
        if (report.fixState() != null && report.fixState().available()) {
            issueCard(html, "Applied (history)", report.fixState().summary().activeGenerated(), "");
            issueCard(html, "Scan-confirmed fixes", report.fixState().summary().scanConfirmed(),
                    report.fixState().summary().scanConfirmed() == 0 ? "" : "good");
        }
        issueCard(html, "Mods", report.summary().mods(), "");
        html.append("</div>");
    }

    /**
     * Closes the page and embeds the client-side filter. The script exits when no #diagnostics
     * element exists. Otherwise apply() re-evaluates every .diagnostic article against the search
     * box and the priority, severity, mod and fix selects, updates the visible counter and the
     * empty-result message, and highlights the matching mod-group button. Inputs react on input,
     * selects on change, and clicking a mod-group button sets the mod select and scrolls to the
     * findings.
     */
    private static void appendFooter(StringBuilder html) {
        // Inside apply(), a fix value of READY, PLAN_ONLY or BLOCKED is compared with
        // data-capability, and any other value with data-fix. INFO articles that match stay hidden
        // and are counted as "informational hidden" unless the toggle is on or the priority or
        // severity filter itself is INFO. The query is lowercased to match the lowercased
        // data-search text written on the server.
        html.append("""
<p class="muted" style="text-align:center;margin-top:26px">Generated by MelvaVo · SampleDev. HTML reports intentionally omit absolute server paths and raw config contents.</p>
<script>
(()=>{const root=document.getElementById('diagnostics');if(!root)return;const q=document.getElementById('diagSearch'),p=document.getElementById('diagPriority'),s=document.getElementById('diagSeverity'),m=document.getElementById('diagMod'),f=document.getElementById('diagFix'),info=document.getElementById('diagInfoToggle'),clear=document.getElementById('diagClear'),items=[...root.querySelectorAll('.diagnostic')],counter=document.getElementById('diagVisible'),empty=document.getElementById('diagEmpty');let showInfo=false;
const infoTotal=Number(info?.dataset.totalInfo||items.filter(el=>el.dataset.priority==='INFO').length);
const apply=()=>{const query=(q?.value||'').trim().toLowerCase(),pri=p?.value||'',sev=s?.value||'',mod=m?.value||'',fix=f?.value||'',explicitInfo=showInfo||pri==='INFO'||sev==='INFO';let visible=0,hiddenInfo=0;items.forEach(el=>{const mods=(el.dataset.mods||'').split(' ').filter(Boolean),fixOk=!fix||(['READY','PLAN_ONLY','BLOCKED'].includes(fix)?el.dataset.capability===fix:el.dataset.fix===fix),base=(!query||(el.dataset.search||'').includes(query))&&(!pri||el.dataset.priority===pri)&&(!sev||el.dataset.severity===sev)&&(!mod||mods.includes(mod))&&fixOk,blocked=base&&el.dataset.priority==='INFO'&&!explicitInfo;el.hidden=!base||blocked;if(blocked)hiddenInfo++;if(base&&!blocked)visible++;});if(counter)counter.textContent=visible+' shown'+(hiddenInfo?' · '+hiddenInfo+' informational hidden':'');if(empty)empty.style.display=visible?'none':'block';if(info)info.textContent=showInfo?'Hide informational findings included in HTML':'Show '+infoTotal+' informational findings included in HTML';document.querySelectorAll('.mod-group').forEach(btn=>btn.classList.toggle('active',!!mod&&btn.dataset.modFilter===mod));};
[q,p,s,m,f].forEach(el=>el&&el.addEventListener(el.tagName==='INPUT'?'input':'change',apply));if(info)info.addEventListener('click',()=>{showInfo=!showInfo;apply();});if(clear)clear.addEventListener('click',()=>{if(q)q.value='';if(p)p.value='';if(s)s.value='';if(m)m.value='';if(f)f.value='';showInfo=false;apply();});document.querySelectorAll('.mod-group').forEach(btn=>btn.addEventListener('click',()=>{if(m)m.value=btn.dataset.modFilter||'';apply();root.scrollIntoView({behavior:'smooth',block:'start'});}));apply();})();
</script></main></body></html>
""");
    }

    /**
     * Human-readable scan status; UNKNOWN when no summary or status is present.
     */
    private static String scanStatusLabel(ReportData.ScanSummary summary) {
        // A missing summary or status yields UNKNOWN instead of throwing, so the overview still
        // renders for a report without scan status.
        if (summary == null || summary.status() == null) {
            return "UNKNOWN";
        }
        // Switch expression over the enum with no default. Adding a ScanStatus constant makes this
        // fail to compile until a label is added.
        return switch (summary.status()) {
            case COMPLETE -> "COMPLETE / published";
            case PARTIAL -> "PARTIAL / published with coverage limits";
            case FAILED -> "FAILED / not published";
        };
    }


    /**
     * Writes the overview: an environment box, the action-priority tiles, and a collapsible
     * technical block with severity counts, fingerprints, timings, effective configuration,
     * diagnostic metadata and fix availability. Totals come from diagnosticSummary, while the
     * "included" figures come from the current list passed in.
     */
    private static void sectionSummary(StringBuilder html, ReportData report,
                                       List<Diagnostic> current, List<Diagnostic> historical,
                                       FixAvailability fixAvailability) {
        Map<String, Integer> currentPriorityCounts =
                report.diagnosticSummary().currentPriorityCounts();
        int critical = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.CRITICAL.name(), 0);
        int high = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.HIGH.name(), 0);
        int medium = currentPriorityCounts.getOrDefault(
                DiagnosticPriority.MEDIUM.name(), 0);
        int low = currentPriorityCounts.getOrDefault(DiagnosticPriority.LOW.name(), 0);
        int info = currentPriorityCounts.getOrDefault(DiagnosticPriority.INFO.name(), 0);
        // Counts INFO only among the findings actually included in this page. info above is the
        // full-scan total, and the two differ when the export held back some findings.
        int includedInfo = countPriority(current, DiagnosticPriority.INFO);

        html.append("<section id=\"overview\"><div class=\"section-head\"><h2>Overview</h2>")
                .append("<span class=\"count-chip\">What to investigate first</span></div>")
                .append("<div class=\"overview-grid\">");

        html.append("<div class=\"info-box\"><h3>Environment</h3><div class=\"kv\">")
                .append(kv("Minecraft", report.snapshot().minecraftVersion()))
                .append(kv("Loader", report.snapshot().loader() + " " + report.snapshot().loaderVersion()))
                .append(kv("Java", report.snapshot().javaVersion()))
                .append(kv("Scan status", scanStatusLabel(report.scanSummary())))
                .append(kv("Scan duration", report.scanSummary().durationMs()
                                + " ms" + (report.fromCache() ? " (cache hit)" : "")))
                .append(kv("Graph", report.graphSummary().nodes() + " nodes / " + report.graphSummary().edges() + " edges"))
                .append(kv("Indexed objects", Integer.toString(report.indexSummary().objectsWithSource())))
                .append("</div>");
        // Partial scans explain which coverage budget was hit. A reason with a negative limit
        // shows only its code and message. Otherwise retained and limit are shown, plus dropped
        // when it is non-negative. For example, limit 5000, retained 5000 and dropped 120 give "
        // Retained 5000 / limit 5000; dropped 120."
        if (report.scanSummary().status() == ReportData.ScanStatus.PARTIAL) {
            html.append("<p class=\"dataset-note\"><strong>Partial Scan:</strong> "
                    + "published diagnostics are valid for the data that was scanned, but one or more coverage budgets prevented a complete inventory.</p>");
            if (!report.scanSummary().partialReasons().isEmpty()) {
                html.append("<ul class=\"action-plan-notes\">");
                report.scanSummary().partialReasons().forEach(reason -> {
                    html.append("<li><strong>").append(e(reason.code())).append(":</strong> ")
                            .append(e(reason.message()));
                    if (reason.limit() >= 0) {
                        html.append(" Retained ").append(reason.retained())
                                .append(" / limit ").append(reason.limit());
                        if (reason.dropped() >= 0) html.append("; dropped ").append(reason.dropped());
                        html.append(".");
                    }
                    html.append("</li>");
                });
                html.append("</ul>");
            }
        }
        // Shown only when alias targets were actually suppressed. The note states that this
        // condition alone does not make the scan PARTIAL.
        if (report.graphSummary().suppressedAmbiguousAliasTargets() > 0) {
            html.append("<p class=\"dataset-note\"><strong>Ambiguous alias compression:</strong> ")
                    .append(report.graphSummary().suppressedAmbiguousAliasTargets())
                    .append(" extra alias targets were not retained after ambiguity was already established; "
                            + "this does not reduce causal-link correctness and does not make the Scan PARTIAL.</p>");
        }
        html.append("</div>");

        html.append("<div class=\"info-box\"><h3>Action priority</h3><div class=\"priority-grid\">");
        // As in the header, the CRITICAL tile appears only when non-zero, while the other three
        // tiles are always present.
        if (critical > 0) priorityTile(html, "CRITICAL", critical);
        priorityTile(html, "HIGH", high);
        priorityTile(html, "MEDIUM", medium);
        priorityTile(html, "LOW", low);
        // Plural agrees with the count: 1 gives "1 informational finding total" and 0 gives "0
        // informational findings total".
        html.append("</div><p class=\"muted\" style=\"margin:10px 0 0\">")
                .append(info).append(" informational finding").append(info == 1 ? "" : "s")
                .append(" total");
        // When the scan counted more current findings than this page includes, the note says how
        // many INFO findings made it in. For example, total 40, included 30 and includedInfo 6
        // give " · 6 included in this HTML and hidden by default".
        if (report.diagnosticSummary().currentTotal() > current.size()) {
            html.append(" · ").append(includedInfo)
                    .append(" included in this HTML and hidden by default");
        } else {
            html.append(" · hidden by default");
        }
        html.append(".</p>").append("<div class=\"explain\"><strong>Priority</strong> tells you what to "
                        + "investigate first. <strong>Signal</strong> describes how serious the detected "
                        + "source event was. They intentionally do not have to match.</div></div></div>");

        html.append("<details class=\"tech-details\"><summary>Technical signals, confidence and report metadata</summary><div class=\"overview-grid\">");

        html.append("<div class=\"info-box\"><h3>Detected signals by severity</h3><div class=\"severity-grid\">");
        // Severity tiles are written only for non-zero buckets. A scan with no current findings
        // leaves this grid empty and shows only the note below it.
        Map<String, Integer> currentSeverityCounts =
                report.diagnosticSummary().currentSeverityCounts();
        int sevCritical = currentSeverityCounts.getOrDefault(
                DiagnosticSeverity.CRITICAL.name(), 0);
        int sevError = currentSeverityCounts.getOrDefault(
                DiagnosticSeverity.ERROR.name(), 0);
        int sevWarning = currentSeverityCounts.getOrDefault(
                DiagnosticSeverity.WARNING.name(), 0);
        int sevInfo = currentSeverityCounts.getOrDefault(
                DiagnosticSeverity.INFO.name(), 0);
        if (sevCritical > 0) severityTile(html, "CRITICAL", sevCritical);
        if (sevError > 0) severityTile(html, "ERROR", sevError);
        if (sevWarning > 0) severityTile(html, "WARNING", sevWarning);
        if (sevInfo > 0) severityTile(html, "INFO", sevInfo);
        html.append("</div><p class=\"dataset-note\">Signal severity is supporting technical context, ")
                .append("not the investigation order. Historical crash evidence is excluded from ")
                .append("these current-session counts.</p></div>");

        html.append("<div class=\"info-box\"><h3>Fingerprints / export</h3><div class=\"kv\">")
                .append(kv("Pack fingerprint", report.snapshot().packFingerprint()))
                .append(kv("Environment fingerprint", report.snapshot().environmentFingerprint()))
                .append(kv("Analysis fingerprint", report.snapshot().analysisFingerprint()))
                .append(kv("Cache fingerprint", report.snapshot().fingerprint()))
                .append(kv("Snapshot detail source", report.exportSummary().truncated()
                        ? "limited to " + report.exportSummary().detailLimit() + " entries per large section"
                        : "complete"))
                .append("</div></div>");

        // The timing box is built when either map has entries. If only nested timings exist, the
        // key/value list holds just the measured total and the overhead rows.
        if (!report.scanSummary().topLevelStageDurationsMs().isEmpty()
                || !report.scanSummary().nestedStageDurationsMs().isEmpty()) {
            Map<String, Long> topLevelTimings = report.scanSummary().topLevelStageDurationsMs();
            html.append("<div class=\"info-box\"><h3>Scan stage timings</h3><div class=\"kv\">");
            // Top-level stages are listed slowest first. scan.complete and scan.prepare get
            // readable labels from timingLabel; other keys are shown as they are.
            topLevelTimings.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .forEach(entry -> html.append(kv(timingLabel(entry.getKey()),
                            String.valueOf(entry.getValue()) + " ms")));
            html.append(kv("Measured phase total",
                            report.scanSummary().measuredTopLevelMs() + " ms"))
                    .append(kv("Coordination / timer rounding",
                            report.scanSummary().coordinationOverheadMs() + " ms"))
                    .append("</div><p class=\"dataset-note\">Scan duration is the wall-clock time of the "
                            + "complete scan operation. The top-level phases above are non-overlapping by design; "
                            + "their measured total plus small coordination/timer-rounding overhead should match "
                            + "Scan duration. Nested timings below are diagnostic breakdowns and must not be "
                            + "added to the parent phases.</p>");
            // Nested timings are sorted the same way but keep their raw keys, and they sit in
            // their own collapsible block because they overlap the top-level phases.
            List<Map.Entry<String, Long>> nestedTimings =
                    report.scanSummary().nestedStageDurationsMs().entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .toList();
            if (!nestedTimings.isEmpty()) {
                html.append("<details class=\"tech-details\"><summary>Nested scan timing breakdown</summary><div class=\"kv\">");
                nestedTimings.forEach(entry -> html.append(kv(entry.getKey(),
                        String.valueOf(entry.getValue()) + " ms")));
                html.append("</div><p class=\"dataset-note\">These values overlap their parent phases "
                                + "(for example scan.resources is inside scan.complete, analyzer.* is inside "
                                + "analysis.static_total, and fingerprint substages are inside scan.prepare). "
                                + "They are intentionally non-additive.</p></details>");
            }
            html.append("</div>");
        }
        // The report timing summary may be null, unlike the scan summary, so it is checked before
        // its map is read.
        if (report.reportTimingSummary() != null
                && !report.reportTimingSummary().stageDurationsMs().isEmpty()) {
            html.append("<div class=\"info-box\"><h3>Report preparation timings</h3><div class=\"kv\">");
            report.reportTimingSummary().stageDurationsMs().entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .forEach(entry -> html.append(kv(entry.getKey(),
                            String.valueOf(entry.getValue()) + " ms")));
            html.append("</div><p class=\"dataset-note\">Report timings happen after Scan duration has "
                    + "stopped and are shown separately so report preparation work is never mistaken "
                    + "for scanner time.</p></div>");
        }
        if (report.analysisConfig() != null) {
            html.append("<div class=\"info-box\"><h3>Effective analysis configuration</h3><div class=\"kv\">")
                    .append(kv("Diagnostic analysis fingerprint",
                            report.analysisConfig().diagnosticAnalysisFingerprint()))
                    .append(kv("Effective custom rules",
                            Integer.toString(report.analysisConfig().rules().ruleCount())));
            // Settings are listed in the maps' own iteration order. String.valueOf turns a null
            // value into the text "null" instead of failing.
            report.analysisConfig().scanSettings().forEach(
                    (key, value) -> html.append(kv("Scan · " + key, String.valueOf(value))));
            report.analysisConfig().analyzerSettings().forEach(
                    (key, value) -> html.append(kv("Analyzer · " + key, String.valueOf(value))));
            report.analysisConfig().thresholds().forEach(
                    (key, value) -> html.append(kv("Threshold · " + key, String.valueOf(value))));
            html.append("</div>");
            // Each rule list gets its own note only when non-empty, and its entries are joined
            // with ", " before escaping.
            if (!report.analysisConfig().rules().ignoredObjects().isEmpty()) {
                html.append("<p class=\"dataset-note\"><strong>Ignored objects:</strong> ")
                        .append(e(String.join(", ",
                                report.analysisConfig().rules().ignoredObjects())))
                        .append("</p>");
            }
            if (!report.analysisConfig().rules().preferredObjects().isEmpty()) {
                html.append("<p class=\"dataset-note\"><strong>Preferred objects:</strong> ")
                        .append(e(String.join(", ",
                                report.analysisConfig().rules().preferredObjects())))
                        .append("</p>");
            }
            if (!report.analysisConfig().rules().disabledDiagnosticPatterns().isEmpty()) {
                html.append("<p class=\"dataset-note\"><strong>Disabled diagnostic patterns:</strong> ")
                        .append(e(String.join(", ",
                                report.analysisConfig().rules().disabledDiagnosticPatterns())))
                        .append("</p>");
            }
            // Overrides are shown through the map's toString, so their format follows that map
            // implementation, for example {key=value}.
            if (!report.analysisConfig().rules().severityOverrides().isEmpty()) {
                html.append("<p class=\"dataset-note\"><strong>Severity overrides:</strong> ")
                        .append(e(report.analysisConfig().rules().severityOverrides().toString()))
                        .append("</p>");
            }
            html.append("</div>");
        }
        // Mixes full-scan totals (currentTotal and the runtime counts) with page-level counts
        // (current.size() and historical.size()), so readers can see how much the export held
        // back.
        html.append("<div class=\"info-box\"><h3>Diagnostic metadata</h3><div class=\"kv\">")
                .append(kv("Current findings total", Integer.toString(report.diagnosticSummary().currentTotal())))
                .append(kv("Findings included in HTML", Integer.toString(current.size())))
                .append(kv("Investigation groups",
                        Integer.toString(report.investigationSummary().groups())))
                .append(kv("Multi-finding groups",
                        Integer.toString(report.investigationSummary().multiDiagnosticGroups())))
                .append(kv("Actionable findings grouped",
                        Integer.toString(report.investigationSummary().groupedActionableDiagnostics())))
                .append(kv("Historical evidence", Integer.toString(historical.size())))
                .append(kv("Observed runtime occurrences", Integer.toString(report.diagnosticSummary().runtimeOccurrenceCount())))
                .append(kv("Known affected targets", Integer.toString(report.diagnosticSummary().runtimeAffectedTargetCount())))
                .append(kv("Unknown target count", Integer.toString(report.diagnosticSummary().runtimeUnknownAffectedTargetDiagnostics())))
                .append(kv("Attributed diagnostics", Integer.toString(report.diagnosticSummary().attributionStatusCounts().getOrDefault("ATTRIBUTED", 0))))
                .append("</div></div>");

        html.append("<div class=\"info-box\"><h3>Fix availability (included findings)</h3>");
        // Live counts appear only when capabilities were supplied. Otherwise the box states that
        // no readiness count is claimed, instead of showing zeros that could be read as "nothing
        // ready".
        if (fixAvailability.liveAssessed()) {
            html.append("<div class=\"kv\">")
                    .append(kv("Apply ready (live verified)", Integer.toString(fixAvailability.ready())))
                    .append(kv("Plan / preparation", Integer.toString(fixAvailability.planOnly())))
                    .append(kv("Apply blocked", Integer.toString(fixAvailability.blocked())))
                    .append(kv("Stage available (subset)", Integer.toString(fixAvailability.stageable())))
                    .append("</div><p class=\"dataset-note\">Apply readiness is a point-in-time check "
                            + "against the live server, source bytes, settings and Fix History. It is not "
                            + "a safety rating; Preview must revalidate before Apply.</p>");
        } else {
            html.append("<p class=\"dataset-note\">Live Apply readiness was not evaluated for this "
                    + "export. Open the in-game Fixes screen to distinguish Apply, Plan and Blocked. "
                    + "No Apply-ready count is asserted.</p>");
        }
        // Base safety counts come from the fix previews and are always shown. Their four values
        // add up to the number of included current findings, since each preview lands in exactly
        // one bucket.
        html.append("<h3>Base preview safety (not Apply eligibility)</h3><div class=\"kv\">")
                .append(kv("SAFE", Integer.toString(fixAvailability.safe())))
                .append(kv("CONDITIONAL", Integer.toString(fixAvailability.conditional())))
                .append(kv("MANUAL", Integer.toString(fixAvailability.manual())))
                .append(kv("Unsupported", Integer.toString(fixAvailability.unsupported())))
                .append("</div><p class=\"dataset-note\">Base safety counts cover findings included "
                        + "in this HTML report, including MANUAL guidance. Neither SAFE nor "
                        + "CONDITIONAL alone means Apply is available.</p>")
                .append("</div></div>");
        // Closes the details block and the overview section, citing the report format and schema
        // constants from ReleaseMetadata.
        html.append("<p class=\"dataset-note\">Structured actors, runtime outcomes, MelvaVo priority, impact scope, subjects, operation types and structured occurrences are authoritative in format ")
                .append(ReleaseMetadata.REPORT_FORMAT)
                .append(" / schema ")
                .append(ReleaseMetadata.DIAGNOSTIC_SCHEMA)
                .append(". SOURCE_PROVIDER and MIXIN_PROVIDER can be root-cause evidence; contextual roles do not automatically mean a mod is defective.</p></details></section>");
    }

    /**
     * A null fix state writes nothing; the header's nav and cards check the same null. An
     * unavailable state writes the section with its error text and stops before the summary.
     */
    private static void fixState(StringBuilder html, FixStateReport fixState) {
        if (fixState == null) return;
        html.append("<section id=\"fix-state\"><div class=\"section-head\"><h2>Fix state</h2>")
                .append("<span class=\"count-chip\">Resolved and persisted lifecycle state</span></div>");
        html.append("<p class=\"muted\">This section is separate from base Fix availability. ")
                .append("It reports choices that were actually resolved and persisted in Fix History, ")
                .append("plus whether the generated layer is visible in the latest Scan.</p>");
        if (!fixState.available()) {
            html.append("<div class=\"explain\"><strong>Fix state unavailable</strong><div>")
                    .append(e(fixState.error()))
                    .append("</div></div></section>");
            return;
        }
        FixStateReport.Summary summary = fixState.summary();
        // Lifecycle counters are shown as reported by the summary; this method does not recompute
        // them from the entries.
        html.append("<div class=\"overview-grid\"><div class=\"info-box\"><h3>Lifecycle summary</h3><div class=\"kv\">")
                .append(kv("History entries", Integer.toString(summary.historyEntries())))
                .append(kv("Applied", Integer.toString(summary.applied())))
                .append(kv("Staged", Integer.toString(summary.staged())))
                .append(kv("Pending reload", Integer.toString(summary.pending())))
                .append(kv("Rolled back", Integer.toString(summary.rolledBack())))
                .append(kv("Superseded", Integer.toString(summary.superseded())))
                .append(kv("Failed", Integer.toString(summary.failed())))
                .append("</div></div>");
        html.append("<div class=\"info-box\"><h3>Current generated layer</h3><div class=\"kv\">")
                .append(kv("Active by history", Integer.toString(summary.activeGenerated())))
                .append(kv("Confirmed by latest Scan", Integer.toString(summary.scanConfirmed())))
                .append(kv("Source hash states", summary.sourceHashStates().isEmpty()
                        ? "—" : summary.sourceHashStates().toString()))
                .append("</div><p class=\"dataset-note\">A SAFE Apply is source-verified before writing. MATCH_LATEST_SCAN ")
                .append("additionally means the selected provider and generated resource still have identical SHA-256 values ")
                .append("in the latest Scan.</p></div></div>");

        // An available state with no entries still shows both summary boxes, then closes the
        // section with a short note.
        if (fixState.entries().isEmpty()) {
            html.append("<p class=\"muted\">No persisted Fix History entries exist for this world yet.</p></section>");
            return;
        }
        html.append("<div class=\"diag-list\">");
        for (FixStateReport.Entry entry : fixState.entries()) {
            // A blank title falls back to a generic label, so every card has a heading.
            String title = entry.title().isBlank() ? "Persisted fix" : entry.title();
            html.append("<article class=\"diagnostic\"><div class=\"diag-top\"><div><div class=\"badges\">")
                    .append("<span class=\"badge\">Base ").append(e(entry.baseAvailability())).append("</span>")
                    .append("<span class=\"badge fix-").append(e(entry.resolvedSafety().name().toLowerCase(java.util.Locale.ROOT))).append("\">Resolved ")
                    .append(e(entry.resolvedSafety().name())).append("</span>")
                    .append("<span class=\"badge\">").append(e(entry.lifecycleStatus().name())).append("</span>");
            // A scan-confirmed entry gets two green badges. An entry that history marks active but
            // the latest scan did not confirm gets one neutral badge instead. Entries with neither
            // flag get no extra badge.
            if (entry.confirmedByLatestScan()) {
                html.append("<span class=\"badge fix-safe\">generated active (Scan confirmed)</span>");
            } else if (entry.activeGeneratedLayer()) {
                html.append("<span class=\"badge\">applied in history (unconfirmed)</span>");
            }
            if (entry.confirmedByLatestScan()) {
                html.append("<span class=\"badge fix-safe\">scan confirmed</span>");
            }
            html.append("</div><div class=\"diag-title\">").append(e(title)).append("</div></div>")
                    .append("<code>").append(e(entry.historyId())).append("</code></div>");
            html.append("<div class=\"kv\" style=\"margin-top:10px\">")
                    .append(kv("Diagnostic", entry.diagnosticId()))
                    .append(kv("Selected provider", entry.selectedProvider().isBlank() ? "—" : entry.selectedProvider()))
                    .append(kv("Recorded", entry.recordedAt().isBlank() ? "—" : entry.recordedAt()))
                    .append(kv("Source verification at action", entry.sourceVerifiedAtAction()
                            ? "SHA-256 verified" : "not recorded as SAFE source verification"))
                    .append(kv("Generated layer", entry.activeGeneratedLayer()
                            ? "active by persisted history" : "not active"));
            // Latest-scan, change and source-hash rows apply only to entries whose generated layer
            // is active, so inactive entries show a shorter list.
            if (entry.activeGeneratedLayer()) {
                html.append(kv("Latest Scan", entry.confirmedByLatestScan()
                                ? "generated contribution confirmed" : "not confirmed"))
                        .append(kv("Changes", entry.currentChangeState()))
                        .append(kv("Source SHA-256", entry.sourceHashState().name()));
            }
            html.append("</div>");
            // Target resources are listed in full with no cap, unlike the investigation targets,
            // which stop at eight.
            if (!entry.targetResources().isEmpty()) {
                html.append("<div class=\"investigation-targets\">");
                for (String target : entry.targetResources()) {
                    html.append("<code>").append(e(target)).append("</code>");
                }
                html.append("</div>");
            }
            // Ownership text has three cases. It is "this active history entry" when the current
            // change belongs to this entry. It is "no current generated-layer change" when the
            // target state is exactly "NONE". Anything else means the current state belongs to
            // something other than this historical entry.
            html.append("<details class=\"diag-details\"><summary>Technical history identifiers</summary><div class=\"kv\">")
                    .append(kv("Fix plan ID", entry.fixPlanId()))
                    .append(kv("Snapshot fingerprint at action", entry.snapshotFingerprint()))
                    .append(kv("Target current Changes", entry.targetCurrentChangeState()))
                    .append(kv("Current change ownership", entry.currentChangeAppliesToEntry()
                            ? "this active history entry"
                            : "NONE".equals(entry.targetCurrentChangeState())
                            ? "no current generated-layer change"
                            : "current target state; not this historical entry"))
                    .append("</div></details></article>");
        }
        html.append("</div></section>");
    }

    /**
     * Renders each investigation group as an article with priority badges, links to the findings
     * it groups, an optional action plan, actor context and affected targets. A null or empty
     * group list writes no section, matching the nav check.
     */
    private static void investigationGroups(StringBuilder html, ReportData report) {
        List<InvestigationGroup> groups = report.investigationGroups();
        if (groups == null || groups.isEmpty()) return;
        // Indexes all report diagnostics, historical ones included, by id for primary and
        // supporting lookups. putIfAbsent keeps the first diagnostic when an id repeats.
        Map<String, Diagnostic> diagnosticsById = new LinkedHashMap<>();
        for (Diagnostic diagnostic : report.diagnostics()) {
            diagnosticsById.putIfAbsent(diagnostic.id(), diagnostic);
        }
        // Id-to-display-name map used by displayActors for every actor line in the group.
        Map<String, String> names = modNames(report);
        html.append("<section id=\"investigations\"><div class=\"section-head\"><h2>Investigation groups</h2>")
                .append("<span class=\"count-chip\">")
                .append(groups.size()).append(" group").append(groups.size() == 1 ? "" : "s")
                .append("</span></div>")
                .append("<p class=\"muted\">Related actionable findings are clustered only when MelvaVo has evidence-backed subject/target relationships. Grouping is a triage view, not a new diagnosis: every raw finding and its evidence remains available below and in JSON.</p>")
                .append("<div class=\"investigation-list\">");
        for (InvestigationGroup group : groups) {
            // The primary may be missing from the index. In that case the impact paragraph, the
            // finding links and the verified-ownership line are all skipped for this group.
            Diagnostic primary = diagnosticsById.get(group.primaryDiagnosticId());
            String priority = group.priority().name();
            // The group id becomes the article's id attribute, so it can be linked to directly;
            // the priority name, lowercased, selects the border colour class.
            html.append("<article id=\"").append(e(group.id()))
                    .append("\" class=\"investigation priority-").append(priority.toLowerCase(java.util.Locale.ROOT)).append("\">")
                    .append("<div class=\"investigation-head\"><div><div class=\"badges\">")
                    .append("<span class=\"badge priority-").append(priority.toLowerCase(java.util.Locale.ROOT)).append("\">")
                    .append(e(priority)).append(" priority</span>")
                    .append("<span class=\"badge\">").append(group.actionableCount())
                    .append(" actionable finding").append(group.actionableCount() == 1 ? "" : "s").append("</span>");
            if (group.contextCount() > 0) {
                html.append("<span class=\"badge info\">").append(group.contextCount()).append(" context</span>");
            }
            if (group.occurrenceCount() > 0) {
                html.append("<span class=\"badge\">").append(group.occurrenceCount())
                        .append(" occurrence").append(group.occurrenceCount() == 1 ? "" : "s").append("</span>");
            }
            html.append("</div><div class=\"investigation-title\">").append(e(group.title())).append("</div>")
                    .append("</div><code>").append(e(group.id())).append("</code></div>");
            if (primary != null) {
                html.append("<p class=\"diag-impact\">").append(e(shortText(primary.impact(), 260))).append("</p>")
                        .append("<div class=\"investigation-links\"><strong>Primary:</strong> ")
                        .append("<a href=\"#").append(e(diagnosticAnchor(primary))).append("\"><code>")
                        .append(e(primary.id())).append("</code></a>");
                // Supporting links skip the primary, which is already linked first, and skip ids
                // that have no diagnostic in the report.
                for (String diagnosticId : group.actionableDiagnosticIds()) {
                    if (diagnosticId.equals(group.primaryDiagnosticId())) continue;
                    Diagnostic supporting = diagnosticsById.get(diagnosticId);
                    if (supporting == null) continue;
                    html.append("<a href=\"#").append(e(diagnosticAnchor(supporting))).append("\"><code>")
                            .append(e(diagnosticId)).append("</code></a>");
                }
                html.append("</div>");
            }
            InvestigationActionPlan actionPlan = group.actionPlan();
            // An action plan is rendered only when its first check has text. An absent plan or a
            // blank first check omits the whole ordered list.
            if (actionPlan != null && !actionPlan.firstCheck().isBlank()) {
                html.append("<div class=\"action-plan\"><div class=\"action-plan-title\">Investigation action plan</div><ol>")
                        .append("<li><span class=\"action-plan-step\">First check:</span> ")
                        .append(e(actionPlan.firstCheck())).append("</li>");
                html.append("<li><span class=\"action-plan-step\">Evidence:</span>");
                appendActionPlanNotes(html, actionPlan.evidence());
                html.append("</li><li><span class=\"action-plan-step\">Affected object:</span><div class=\"action-plan-values\">");
                // Shows at most eight affected objects. For a sampled group, the note gives shown,
                // returned and total counts, for example 8 of 12 returned and 300 reported.
                // Otherwise, more than eight objects gives "+N more", for example 12 objects gives
                // "+4 more".
                actionPlan.affectedObjects().stream().limit(8)
                        .forEach(value -> html.append("<code>").append(e(value)).append("</code>"));
                if (group.affectedTargetsSampled()) {
                    html.append("<span class=\"muted\">showing ")
                            .append(Math.min(8, actionPlan.affectedObjects().size()))
                            .append(" of ")
                            .append(group.affectedTargetsReturned())
                            .append(" returned sampled targets; ")
                            .append(group.affectedTargetCount())
                            .append(" total reported</span>");
                } else if (actionPlan.affectedObjects().size() > 8) {
                    html.append("<span class=\"muted\">+")
                            .append(actionPlan.affectedObjects().size() - 8)
                            .append(" more</span>");
                }
                html.append("</div></li><li><span class=\"action-plan-step\">Context:</span>");
                appendActionPlanNotes(html, actionPlan.context());
                html.append("</li><li><span class=\"action-plan-step\">Verification:</span>");
                appendActionPlanNotes(html, actionPlan.verification());
                html.append("</li></ol></div>");
            }
            html.append("<div class=\"investigation-context\">");
            // The ownership line is derived from the primary's EXACT_PHYSICAL_OWNER evidence and
            // is left out when there is no primary or that evidence yields nothing.
            String verifiedOwnership = primary == null ? "" : exactOwnershipSummary(primary);
            if (!verifiedOwnership.isBlank()) {
                html.append("<div><strong>Verified physical source:</strong> ")
                        .append(e(verifiedOwnership)).append("</div>");
            }
            // Each actor category gets its own line only when non-empty. Ids are shown as "Name
            // (id)" where the snapshot has a distinct display name.
            if (!group.rootCauseActors().isEmpty()) {
                html.append("<div><strong>Root-cause evidence:</strong> ")
                        .append(e(displayActors(group.rootCauseActors(), names))).append("</div>");
            }
            if (!group.modificationSources().isEmpty()) {
                html.append("<div><strong>Pack/script context:</strong> ")
                        .append(e(displayActors(group.modificationSources(), names))).append(" <span class=\"muted\">(modification source is context, not automatic blame)</span></div>");
            }
            if (!group.primaryContextActors().isEmpty()) {
                html.append("<div><strong>Primary context:</strong> ")
                        .append(e(displayActors(group.primaryContextActors(), names))).append("</div>");
            }
            if (!group.contextualActors().isEmpty()) {
                html.append("<div><strong>Other context:</strong> ")
                        .append(e(displayActors(group.contextualActors(), names))).append("</div>");
            }
            if (!group.relationshipReasons().isEmpty()) {
                html.append("<div><strong>Grouped because:</strong> ")
                        .append(e(String.join("; ", group.relationshipReasons()))).append(".</div>");
            }
            html.append("</div>");
            // Target chips stop at eight. In the unsampled case the "+N more" count is computed
            // from affectedTargetCount, not from the list size. For example, a count of 20 gives
            // "+12 more".
            if (!group.affectedTargets().isEmpty()) {
                html.append("<div class=\"investigation-targets\">");
                group.affectedTargets().stream().limit(8)
                        .forEach(target -> html.append("<code>").append(e(target)).append("</code>"));
                if (group.affectedTargetsSampled()) {
                    html.append("<span class=\"muted\">sampled: showing ")
                            .append(Math.min(8, group.affectedTargets().size()))
                            .append(" of ")
                            .append(group.affectedTargetsReturned())
                            .append(" returned targets; ")
                            .append(group.affectedTargetCount())
                            .append(" total reported</span>");
                } else if (group.affectedTargetCount() > 8) {
                    html.append("<span class=\"muted\">+")
                            .append(group.affectedTargetCount() - 8).append(" more</span>");
                }
                html.append("</div>");
            }
            // Chains are capped at six, with no overflow note; the collapsible block keeps them
            // out of the way by default.
            if (!group.causalChains().isEmpty()) {
                html.append("<details class=\"diag-details\"><summary>Causal/context chains</summary><ul class=\"suggestions\">");
                group.causalChains().stream().limit(6L)
                        .forEach(chain -> html.append("<li><code>").append(e(chain)).append("</code></li>"));
                html.append("</ul></details>");
            }
            html.append("</article>");
        }
        html.append("</div><p class=\"dataset-note\">All investigation groups are shown in this HTML report; JSON contains the same complete group list.</p></section>");
    }

    /**
     * Renders a bulleted list capped at eight items with no overflow note. Null or empty input
     * writes the same placeholder for the Evidence, Context and Verification steps.
     */
    private static void appendActionPlanNotes(StringBuilder html, List<String> values) {
        if (values == null || values.isEmpty()) {
            html.append(" <span class=\"muted\">No additional evidence recorded.</span>");
            return;
        }
        html.append("<ul class=\"action-plan-notes\">");
        values.stream().limit(8)
                .forEach(value -> html.append("<li>").append(e(value)).append("</li>"));
        html.append("</ul>");
    }

    /**
     * Maps each id to "Name (id)" when a distinct display name exists, otherwise to the bare id,
     * then removes duplicates before joining. For example, ["alpha", "beta", "alpha"] with names
     * {alpha: "Alpha Mod"} becomes "Alpha Mod (alpha), beta".
     */
    private static String displayActors(List<String> actorIds, Map<String, String> names) {
        return actorIds.stream()
                .map(id -> {
                    String display = names.getOrDefault(id, id);
                    return display.equals(id) ? id : display + " (" + id + ")";
                })
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Renders clickable mod buttons whose data-mod-filter values drive the script's mod filter. No
     * groups means no section, consistent with the nav link's condition.
     */
    private static void modGroups(StringBuilder html, ReportData report, List<Diagnostic> current) {
        List<ModGroup> groups = buildModGroups(report, current);
        if (groups.isEmpty()) return;

        html.append("<section id=\"by-mod\"><div class=\"section-head\"><h2>Findings by related mod</h2>")
                .append("<span class=\"count-chip\">").append(groups.size()).append(" related mods</span></div>")
                .append("<p class=\"muted\">This is a navigation aid, not a blame list. Root-cause or "
                        + "primary actors are used when available; otherwise related actors are used. "
                        + "Minecraft/loader framework actors are excluded so they do not dominate the list. "
                        + "Click a mod to filter findings.</p><div class=\"mod-groups\">");
        int shown = 0;
        for (ModGroup group : groups) {
            // Post-increment check: the seventeenth iteration sees shown equal to 16 and stops, so
            // at most 16 buttons are written, taken in buildModGroups' order of importance.
            if (shown++ >= 16) break;
            int critical = countPriority(group.diagnostics(), DiagnosticPriority.CRITICAL);
            int high = countPriority(group.diagnostics(), DiagnosticPriority.HIGH);
            int medium = countPriority(group.diagnostics(), DiagnosticPriority.MEDIUM);
            int low = countPriority(group.diagnostics(), DiagnosticPriority.LOW);
            html.append("<button type=\"button\" class=\"mod-group\" data-mod-filter=\"")
                    .append(e(group.modId())).append("\"><strong>").append(e(group.displayName())).append("</strong>");
            if (!group.displayName().equals(group.modId())) {
                html.append("<div class=\"mod-id\">").append(e(group.modId())).append("</div>");
            }
            html.append("<div class=\"mod-counts\">");
            boolean first = true;
            // The first flag keeps separators between non-empty buckets only. For example, 0
            // critical, 2 high, 0 medium and 1 low give "2 high · 1 low · 3 total", where the
            // total is the group's whole list size.
            if (critical > 0) { html.append(critical).append(" critical"); first = false; }
            if (high > 0) { if (!first) html.append(" · "); html.append(high).append(" high"); first = false; }
            if (medium > 0) { if (!first) html.append(" · "); html.append(medium).append(" medium"); first = false; }
            if (low > 0) { if (!first) html.append(" · "); html.append(low).append(" low"); }
            html.append(" · ").append(group.diagnostics().size()).append(" total</div></button>");
        }
        html.append("</div>");
        // The note appears only when buttons were cut off. The mod select in the findings toolbar
        // still lists every group.
        if (groups.size() > 16) {
            html.append("<p class=\"dataset-note\">Showing the 16 most important related mods. The findings filter contains the complete grouped list included in this HTML report.</p>");
        }
        html.append("</section>");
    }

    /**
     * The findings section is always written, even when empty, because the nav link and the footer
     * script both point at #diagnostics. It renders the toolbar, the sorted and capped cards, and
     * the empty-filter placeholder.
     */
    private static void diagnostics(StringBuilder html, ReportData report, List<Diagnostic> diagnostics,
                                    int limit, FixAvailability fixAvailability) {
        html.append("<section id=\"diagnostics\"><div class=\"section-head\"><h2>Current findings</h2>")
                .append("<span id=\"diagVisible\" class=\"count-chip\"></span></div>");
        if (diagnostics.isEmpty()) {
            html.append("<p>No current diagnostics.</p></section>");
            return;
        }
        // infoCount counts INFO findings in this page, and totalInfoCount counts them in the full
        // scan. The toggle button's label and data-total-info use the page count, since only
        // included findings can be revealed.
        int infoCount = countPriority(diagnostics, DiagnosticPriority.INFO);
        int totalInfoCount = report.diagnosticSummary().currentPriorityCounts()
                .getOrDefault(DiagnosticPriority.INFO.name(), 0);
        // Actionable total for the full scan. For example, a currentTotal of 50 with 14 INFO gives
        // "36 findings need attention".
        int totalActionable = report.diagnosticSummary().currentTotal() - totalInfoCount;
        // Same grouping as the By-mod section, but every group becomes an option here with no cap
        // at 16.
        List<ModGroup> groups = buildModGroups(report, diagnostics);
        html.append("<p class=\"muted\"><strong>")
                .append(totalActionable).append(" finding").append(totalActionable == 1 ? "" : "s")
                .append(" need attention in the full Scan.</strong> ")
                .append(diagnostics.size())
                .append(" current findings are included in this HTML report. Investigate by MelvaVo priority. Informational findings included here are hidden by default; Signal remains available as a secondary technical filter.</p>")
                .append("<div class=\"diag-toolbar\">")
                .append("<input id=\"diagSearch\" type=\"search\" placeholder=\"Search mod, issue, ID, operation…\" aria-label=\"Search diagnostics\">")
                .append("<select id=\"diagPriority\" aria-label=\"Filter by priority\"><option value=\"\">All action priorities</option><option>CRITICAL</option><option>HIGH</option><option>MEDIUM</option><option>LOW</option><option>INFO</option></select>")
                .append("<select id=\"diagSeverity\" aria-label=\"Filter by signal severity\"><option value=\"\">All signal severities</option><option>CRITICAL</option><option>ERROR</option><option>WARNING</option><option>INFO</option></select>")
                .append("<select id=\"diagFix\" aria-label=\"Filter by fix availability\"><option value=\"\">All fix types</option>");
        // The live options are offered only with a live assessment. Their values are the three
        // capability names the script compares with data-capability.
        if (fixAvailability.liveAssessed()) {
            html.append("<option value=\"READY\">Apply ready (verified)</option>")
                    .append("<option value=\"PLAN_ONLY\">Plan / preparation</option>")
                    .append("<option value=\"BLOCKED\">Apply blocked</option>");
        }
        // Option text equals the FixSafetyLevel names, which match the data-fix attribute written
        // on each card.
        html.append("<option>SAFE</option><option>CONDITIONAL</option><option>MANUAL</option><option>UNSUPPORTED</option></select>")
                .append("<select id=\"diagMod\" aria-label=\"Filter by related mod\"><option value=\"\">All related mods</option>");
        for (ModGroup group : groups) {
            html.append("<option value=\"").append(e(group.modId())).append("\">")
                    .append(e(group.displayName()))
                    .append(group.displayName().equals(group.modId()) ? "" : " (" + e(group.modId()) + ")")
                    .append("</option>");
        }
        html.append("</select></div><div class=\"diag-actions\">")
                .append("<button id=\"diagInfoToggle\" type=\"button\" data-total-info=\"")
                .append(infoCount).append("\">Show ")
                .append(infoCount).append(" informational findings included in HTML</button>")
                .append("<button id=\"diagClear\" type=\"button\">Clear filters</button></div><div class=\"diag-list\">");

        int count = 0;
        // Sorting happens before the cap, so the limit keeps the most urgent findings. For
        // example, with limit 100 and 250 included findings, the 100 highest in diagnosticOrder
        // are rendered.
        List<Diagnostic> ordered = diagnostics.stream().sorted(diagnosticOrder()).toList();
        for (Diagnostic d : ordered) {
            if (count++ >= limit) break;
            // A finding without a preview result renders as UNSUPPORTED. Capability is passed only
            // under live assessment, so capability badges never appear otherwise.
            renderDiagnosticCard(html, d,
                    fixAvailability.byDiagnostic().getOrDefault(d.id(), FixSafetyLevel.UNSUPPORTED),
                    fixAvailability.liveAssessed()
                            ? fixAvailability.capabilities().get(d.id()) : null);
        }
        html.append("</div><div id=\"diagEmpty\" class=\"empty-filter\">No findings match these filters.</div>");
        // The truncation note compares the full-scan total with the limit, so it can appear even
        // when the included list itself is shorter than the limit.
        truncated(html, report.diagnosticSummary().currentTotal(), limit);
        html.append("</section>");
    }

    /**
     * Historical findings use the same ordering as current ones but are not capped by the detail
     * limit. Each one is a collapsed item with impact, suggestions and raw description.
     */
    private static void historicalEvidence(StringBuilder html, List<Diagnostic> historical) {
        if (historical.isEmpty()) return;
        html.append("<section id=\"historical\"><div class=\"section-head\"><h2>Historical evidence</h2>")
                .append("<span class=\"count-chip\">").append(historical.size()).append(" item").append(historical.size() == 1 ? "" : "s").append("</span></div>")
                .append("<div class=\"history-note\"><strong>Context only:</strong> these findings come from previous crash reports or historical artifacts. They are not counted in the current Action priority block and do not prove the current session is unhealthy.</div><div class=\"history-list\">");
        for (Diagnostic d : historical.stream().sorted(diagnosticOrder()).toList()) {
            html.append("<details class=\"history-item\"><summary><span class=\"badge warning\">HISTORICAL</span> ")
                    .append(e(d.title())).append("</summary><div class=\"history-body\"><p>").append(e(d.impact())).append("</p>");
            if (!d.suggestions().isEmpty()) {
                html.append("<strong>Useful next steps</strong><ul class=\"suggestions\">");
                for (String suggestion : d.suggestions()) html.append("<li>").append(e(suggestion)).append("</li>");
                html.append("</ul>");
            }
            html.append("<details class=\"diag-details\"><summary>Technical evidence</summary><div class=\"raw-description\">")
                    .append(e(d.description())).append("</div></details></div></details>");
        }
        html.append("</div></section>");
    }

    /**
     * Writes one finding card. The data-* attributes are what the footer script filters on, so
     * their names and values must stay in step with it. Badges, causal context, suggestions,
     * actors and a collapsible technical key/value list follow.
     */
    private static void renderDiagnosticCard(StringBuilder html, Diagnostic d, FixSafetyLevel fixSafety,
                                             FixCapability capability) {
        String severity = d.severity().name();
        // A null priority is treated as INFO for the badge and the filter attribute, matching the
        // null handling in diagnosticOrder and bestPriority.
        String priority = d.priority() == null ? DiagnosticPriority.INFO.name() : d.priority().name();
        String actors = DiagnosticAttribution.summary(d);
        List<String> actorIds = DiagnosticAttribution.actorIds(d);
        // Actor ids are space-joined and lowercased. The script splits this attribute on spaces to
        // test whether the selected mod is among them.
        String mods = String.join(" ", actorIds).toLowerCase(Locale.ROOT);
        // Search text is built from id, title, category, operation and actor summary, then
        // lowercased. A null operation becomes an empty string instead of the text "null".
        String search = (d.id() + " " + d.title() + " " + d.category() + " "
                + (d.operationType() == null ? "" : d.operationType()) + " " + actors).toLowerCase(Locale.ROOT);
        html.append("<article id=\"").append(e(diagnosticAnchor(d))).append("\" class=\"diagnostic\" data-severity=\"")
                .append(e(severity)).append("\" data-priority=\"").append(e(priority))
                .append("\" data-fix=\"").append(e(fixSafety.name()))
                .append("\" data-capability=\"").append(capability == null ? "NONE" : capability.kind().name())
                .append("\" data-mods=\"").append(e(mods))
                .append("\" data-search=\"").append(e(search)).append("\">")
                .append("<div class=\"diag-top\"><div><div class=\"badges\"><span class=\"badge priority-")
                .append(priority.toLowerCase(Locale.ROOT)).append("\">").append(e(priority)).append(" priority</span>")
                .append("<span class=\"badge ").append(severity.toLowerCase(Locale.ROOT)).append("\">")
                .append(e(severity)).append(" signal</span>")
                .append("<span class=\"badge fix-").append(fixSafety.name().toLowerCase(Locale.ROOT)).append("\">Base ")
                .append(e(fixSafety.name())).append("</span>");
        // The readiness badge appears only for a non-NONE kind. The NONE branch exists only
        // because the switch expression must cover every constant.
        if (capability != null && capability.kind() != FixCapability.Kind.NONE) {
            String label = switch (capability.kind()) {
                case READY -> "Apply ready";
                case PLAN_ONLY -> "Plan / preparation";
                case BLOCKED -> "Apply blocked";
                case NONE -> "";
            };
            html.append("<span class=\"badge\">").append(e(label)).append("</span>");
        }
        if (d.outcome() != null) {
            html.append("<span class=\"badge\">").append(e(d.outcome().name())).append("</span>");
        }
        if (d.impactScope() != null) {
            html.append("<span class=\"badge\">Scope ").append(e(d.impactScope().name())).append("</span>");
        }
        if (d.occurrence() != null) {
            html.append("<span class=\"badge\">").append(d.occurrence().count()).append(" occurrence")
                    .append(d.occurrence().count() == 1 ? "" : "s").append("</span>");
        }
        html.append("</div><div class=\"diag-title\">").append(e(d.title())).append("</div></div>")
                .append("<code>").append(e(d.id())).append("</code></div>")
                .append("<p class=\"diag-impact\">").append(e(d.impact())).append("</p>");
        // Shown only when EXACT_PHYSICAL_OWNER evidence yields at least one known key.
        String verifiedOwnership = exactOwnershipSummary(d);
        if (!verifiedOwnership.isBlank()) {
            html.append("<div class=\"explain\"><strong>Verified resource ownership</strong><div>")
                    .append(e(verifiedOwnership))
                    .append("</div></div>");
        }
        // Two evidence codes feed the causal block. Chains are listed, up to six, while collapsed
        // symptoms are only counted, for example "2 weaker same-target symptoms folded into this
        // finding."
        List<String> causalChains = evidenceObjects(d, "CAUSAL_CHAIN");
        List<String> collapsedSymptoms = evidenceObjects(d, "CAUSAL_COLLAPSED_SYMPTOMS");
        if (!causalChains.isEmpty() || !collapsedSymptoms.isEmpty()) {
            html.append("<div class=\"explain\"><strong>Causal context</strong>");
            if (!causalChains.isEmpty()) {
                html.append("<ul>");
                causalChains.stream().limit(6)
                        .forEach(chain -> html.append("<li><code>")
                                .append(e(chain)).append("</code></li>"));
                html.append("</ul>");
            }
            if (!collapsedSymptoms.isEmpty()) {
                html.append("<div class=\"muted\">").append(collapsedSymptoms.size())
                        .append(" weaker same-target symptom")
                        .append(collapsedSymptoms.size() == 1 ? "" : "s")
                        .append(" folded into this finding.</div>");
            }
            html.append("</div>");
        }
        if (!d.suggestions().isEmpty()) {
            html.append("<strong>Recommended next steps</strong><ul class=\"suggestions\">");
            for (String suggestion : d.suggestions()) html.append("<li>").append(e(suggestion)).append("</li>");
            html.append("</ul>");
        }
        // The actor line is skipped when the attribution summary is blank or is the "—"
        // placeholder.
        if (!actors.isBlank() && !"—".equals(actors)) {
            html.append("<div class=\"actors\"><strong>Actors:</strong> ").append(e(actors)).append("</div>");
        }
        // Confidence scores use two decimals in the root locale, so the decimal point never
        // becomes a comma. For example, a score of 0.875 prints as "0.88". The attribution row
        // adds its confidence only when one exists.
        html.append("<details class=\"diag-details\"><summary>Technical details / evidence</summary><div class=\"kv\">")
                .append(kv("MelvaVo priority", priority))
                .append(kv("Signal severity", severity))
                .append(kv("Source severity", d.sourceSeverity() == null ? "—" : d.sourceSeverity()))
                .append(kv("Issue confidence", d.issueConfidence().label() + " (" + String.format(java.util.Locale.ROOT, "%.2f", d.issueConfidence().score()) + ")"))
                .append(kv("Attribution", d.attributionStatus().name() + (d.attributionConfidence() == null ? "" : " · " + d.attributionConfidence().label() + " (" + String.format(java.util.Locale.ROOT, "%.2f", d.attributionConfidence().score()) + ")")))
                .append(kv("Fix availability", fixSafety.name()))
                .append(kv("Session", "Current"))
                .append(kv("Related mod/provider", DiagnosticAttribution.firstActorId(d).isBlank() ? "—" : DiagnosticAttribution.firstActorId(d)))
                .append(kv("Category", d.category()))
                .append(kv("Operation", d.operationType() == null ? "—" : d.operationType()))
                .append(kv("Subject", d.subject() == null ? "—" : d.subject().type() + ":" + d.subject().id()))
                .append(kv("Occurrences", d.occurrence() == null ? "—" : Integer.toString(d.occurrence().count())))
                .append(kv("First seen", d.occurrence() == null || d.occurrence().firstSeen().isBlank() ? "—" : d.occurrence().firstSeen()))
                .append(kv("Last seen", d.occurrence() == null || d.occurrence().lastSeen().isBlank() ? "—" : d.occurrence().lastSeen()))
                .append(kv("Affected targets", affectedTargetsSummary(d)))
                .append("</div><div class=\"raw-description\">").append(e(d.description())).append("</div></details></article>");
    }

    /**
     * Runs a one-plan fix preview for each included current diagnostic to get its base safety
     * level and bucket counts. It then totals live capabilities for those same diagnostics. The
     * preview context wraps the report snapshot, an empty graph and a store built from every
     * report diagnostic, including historical ones.
     */
    private static FixAvailability buildFixAvailability(ReportData report, List<Diagnostic> diagnostics,
                                                        Map<String, FixCapability> capabilities) {
        Map<String, FixSafetyLevel> byDiagnostic = new LinkedHashMap<>();
        int safe = 0, conditional = 0, manual = 0, unsupported = 0;
        com.melvavo.fixes.FixEngine engine = new com.melvavo.fixes.FixEngine();
        com.melvavo.diagnostics.DiagnosticStore store =
                new com.melvavo.diagnostics.DiagnosticStore(report.diagnostics());
        com.melvavo.fixes.FixContext context =
                new com.melvavo.fixes.FixContext(report.snapshot(),
                        com.melvavo.graph.Graph.empty(), store, null, null, null, null,
                        java.util.Map.of(), false);
        for (Diagnostic diagnostic : diagnostics) {
            FixSafetyLevel level = FixSafetyLevel.UNSUPPORTED;
            try {
                java.util.List<com.melvavo.fixes.FixPlan> plans =
                        engine.preview(diagnostic, context, 1);
                // An empty plan list or a plan with no safety level leaves the default
                // UNSUPPORTED. Only the first plan is considered, and the preview is asked for at
                // most one.
                if (!plans.isEmpty() && plans.getFirst().safetyLevel() != null) {
                    level = plans.getFirst().safetyLevel();
                }
            } catch (RuntimeException ignored) {
                level = FixSafetyLevel.UNSUPPORTED;
            }
            // Keyed by id. A repeated id overwrites the earlier level in the map, but both
            // occurrences still add to the bucket counts.
            byDiagnostic.put(diagnostic.id(), level);
            switch (level) {
                case SAFE -> safe++;
                case CONDITIONAL -> conditional++;
                case MANUAL -> manual++;
                case UNSUPPORTED -> unsupported++;
            }
        }
        // A null capability map is treated the same as an empty one.
        Map<String, FixCapability> checked =
                capabilities == null ? Map.of() : capabilities;
        java.util.List<FixCapability> included = new java.util.ArrayList<>();
        // Readiness totals count only capabilities whose diagnostic is in the included list.
        // Entries for findings left out of this page do not inflate them.
        for (Diagnostic diagnostic : diagnostics) {
            FixCapability capability = checked.get(diagnostic.id());
            if (capability != null) {
                included.add(capability);
            }
        }
        FixCapabilityTotals totals = FixCapabilityTotals.from(included);
        // Map.copyOf rejects null keys and values, so diagnostic ids here must be non-null.
        // liveAssessed depends only on the supplied map being non-empty, even if none of its
        // entries match an included finding.
        return new FixAvailability(Map.copyOf(byDiagnostic), Map.copyOf(checked),
                safe, conditional, manual, unsupported, totals.ready(), totals.planOnly(),
                totals.blocked(), totals.stageable(), !checked.isEmpty());
    }

    private static List<Diagnostic> currentDiagnostics(List<Diagnostic> diagnostics) {
        return diagnostics.stream().filter(d -> !isHistorical(d)).toList();
    }

    private static List<Diagnostic> historicalDiagnostics(List<Diagnostic> diagnostics) {
        return diagnostics.stream().filter(HtmlReportWriter::isHistorical).toList();
    }

    /**
     * Matches case-insensitively on the category being exactly "crash", the category starting with
     * "historical", or the id starting with "crash:". For example, category "Historical-Log" is
     * historical, while category "crash-report" with id "rt:1" is current.
     */
    private static boolean isHistorical(Diagnostic d) {
        String category = d.category() == null ? "" : d.category().toLowerCase(Locale.ROOT);
        String id = d.id() == null ? "" : d.id().toLowerCase(Locale.ROOT);
        return "crash".equals(category) || category.startsWith("historical")
                || id.startsWith("crash:");
    }

    /**
     * Orders by priority ordinal ascending, with null treated as INFO, then severity ordinal
     * descending, then occurrence count descending, then id. Two findings with equal priority and
     * severity, seen 5 and 2 times, sort with the 5-time one first.
     */
    private static Comparator<Diagnostic> diagnosticOrder() {
        return Comparator
                .<Diagnostic>comparingInt(d -> d.priority() == null
                        ? DiagnosticPriority.INFO.ordinal() : d.priority().ordinal())
                .thenComparing(Comparator.<Diagnostic>comparingInt(d -> d.severity().ordinal()).reversed())
                .thenComparing(Comparator.<Diagnostic>comparingInt(HtmlReportWriter::occurrenceCount).reversed())
                .thenComparing(Diagnostic::id);
    }

    /**
     * Returns "—" when there is no occurrence or no target count. A sampled occurrence reads like
     * "300 total; 12 returned (sampled)", and an unsampled one is just the count.
     */
    private static String affectedTargetsSummary(Diagnostic diagnostic) {
        if (diagnostic == null || diagnostic.occurrence() == null
                || diagnostic.occurrence().affectedTargetCount() == null) {
            return "—";
        }
        DiagnosticOccurrence occurrence = diagnostic.occurrence();
        if (occurrence.affectedTargetsSampled()) {
            return occurrence.affectedTargetCount() + " total; "
                    + occurrence.affectedTargetsReturned() + " returned (sampled)";
        }
        return Integer.toString(occurrence.affectedTargetCount());
    }

    /**
     * Gives the two top-level stages readable labels and returns any other stage key unchanged;
     * null becomes an empty label.
     */
    private static String timingLabel(String stage) {
        if (stage == null) return "";
        return switch (stage) {
            case "scan.complete" -> "Content scan / snapshot build (scan.complete)";
            case "scan.prepare" -> "Fingerprint / scan preparation (scan.prepare)";
            default -> stage;
        };
    }

    /**
     * A missing occurrence, or a count of zero or less, counts as 1, so findings never seen
     * repeating tie with single observations in the ordering.
     */
    private static int occurrenceCount(Diagnostic d) {
        return d.occurrence() == null ? 1 : Math.max(1, d.occurrence().count());
    }

    /**
     * Compares enum constants by identity. Findings with a null priority fall into no bucket, even
     * though they are displayed as INFO.
     */
    private static int countPriority(List<Diagnostic> diagnostics, DiagnosticPriority priority) {
        return (int) diagnostics.stream().filter(d -> d.priority() == priority).count();
    }

    private static int countSeverity(List<Diagnostic> diagnostics, DiagnosticSeverity severity) {
        return (int) diagnostics.stream().filter(d -> d.severity() == severity).count();
    }

    /**
     * First mod wins when an id repeats, and a null or blank display name falls back to the id, so
     * every mapped value is non-empty whenever the id is.
     */
    private static Map<String, String> modNames(ReportData report) {
        Map<String, String> names = new LinkedHashMap<>();
        for (ModInfo mod : report.snapshot().mods()) {
            names.putIfAbsent(mod.modId(), mod.displayName() == null || mod.displayName().isBlank()
                    ? mod.modId() : mod.displayName());
        }
        return names;
    }

    /**
     * Groups non-informational diagnostics by their root-cause actors, falling back
     * to primary actors and then to all related actors; framework actors are skipped.
     */
    private static List<ModGroup> buildModGroups(ReportData report, List<Diagnostic> diagnostics) {
        // Insertion-ordered map, so groups are first collected in the order actors appear across
        // the diagnostics before the final sort.
        Map<String, String> names = modNames(report);
        Map<String, List<Diagnostic>> grouped = new LinkedHashMap<>();
        for (Diagnostic d : diagnostics) {
            // INFO findings are left out of mod groups entirely, so the By-mod buttons and their
            // counts reflect actionable findings only.
            if (d.priority() == DiagnosticPriority.INFO) continue;
            // A finding joins the group of each of its up to four grouping actors, so it can be
            // counted under several mods.
            for (String modId : groupingActorIds(d)) {
                grouped.computeIfAbsent(modId, ignored -> new ArrayList<>()).add(d);
            }
        }
        // Sorts groups by their most urgent member first, then larger groups, then mod id. For
        // example, a group with one CRITICAL finding comes before a group with ten HIGH findings.
        return grouped.entrySet().stream()
                .map(entry -> new ModGroup(entry.getKey(),
                        names.getOrDefault(entry.getKey(), entry.getKey()),
                        List.copyOf(entry.getValue())))
                .sorted(Comparator
                        .<ModGroup>comparingInt(group -> bestPriority(group.diagnostics()))
                        .thenComparing(Comparator.<ModGroup>comparingInt(group -> group.diagnostics().size())
                                .reversed())
                        .thenComparing(ModGroup::modId))
                .toList();
    }

    /**
     * Smallest priority ordinal among the members, with null as INFO. An empty list also yields
     * the INFO ordinal.
     */
    private static int bestPriority(List<Diagnostic> diagnostics) {
        return diagnostics.stream()
                .mapToInt(d -> d.priority() == null ? DiagnosticPriority.INFO.ordinal() : d.priority().ordinal())
                .min()
                .orElse(DiagnosticPriority.INFO.ordinal());
    }

    /**
     * Uses root-cause actors when any remain after filtering, otherwise primary actors, otherwise
     * all actors. The chosen list is de-duplicated and cut to four ids.
     */
    private static List<String> groupingActorIds(Diagnostic d) {
        List<String> ids = nonFramework(DiagnosticAttribution.rootCauseActorIds(d));
        if (ids.isEmpty()) ids = nonFramework(DiagnosticAttribution.primaryActorIds(d));
        if (ids.isEmpty()) ids = nonFramework(DiagnosticAttribution.actorIds(d));
        return ids.stream().distinct().limit(4).toList();
    }

    /**
     * Drops null and blank ids, the tool's own "melvavo" id in any case, and any id
     * PlatformFrameworks classifies as a framework mod, so framework actors never become mod
     * groups.
     */
    private static List<String> nonFramework(List<String> ids) {
        return ids.stream()
                .filter(id -> id != null && !id.isBlank())
                .filter(id -> !"melvavo".equalsIgnoreCase(id))
                .filter(id -> !PlatformFrameworks.isFrameworkModId(id))
                .toList();
    }

    /**
     * First grouping actor, chosen by the same fallback chain, or an empty string when there is
     * none.
     */
    private static String firstGroupingActor(Diagnostic d) {
        List<String> ids = groupingActorIds(d);
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * Prefixes "diag-" and replaces every character outside letters, digits, underscore and hyphen
     * with a hyphen. For example, "recipe:alpha/gear" becomes "diag-recipe-alpha-gear". A blank id
     * falls back to the object's identity hash, which changes between runs.
     */
    private static String diagnosticAnchor(Diagnostic d) {
        String id = d.id() == null || d.id().isBlank() ? Integer.toHexString(System.identityHashCode(d)) : d.id();
        return "diag-" + id.replaceAll("[^A-Za-z0-9_-]", "-");
    }

    /**
     * Collapses whitespace runs to single spaces and trims. Longer text keeps max minus one
     * characters, trimmed, followed by an ellipsis, so the result never exceeds max. For example,
     * 300 characters with max 260 keep at most 259 plus "…".
     */
    private static String shortText(String value, int max) {
        if (value == null) return "";
        String compact = value.replaceAll("\\s+", " ").trim();
        if (compact.length() <= max) return compact;
        return compact.substring(0, Math.max(0, max - 1)).trim() + "…";
    }

    /**
     * Always renders the performance table under the #runtime anchor used by the nav. Heap values
     * use integer division by 1048576, so 1610612736 bytes shows as 1536 MiB and partial MiB are
     * dropped.
     */
    private static void runtime(StringBuilder html, RuntimeState s) {
        html.append("<section id=\"runtime\"><h2>Runtime / Performance</h2>");
        PerformanceSummary p = s.performance();
        html.append("<div class=\"table-wrap\"><table><tbody>")
                .append(row("Performance samples", Integer.toString(p.samples())))
                .append(row("Average tick", String.format(Locale.ROOT, "%.2f ms", p.averageTickMs())))
                .append(row("P95 tick", String.format(Locale.ROOT, "%.2f ms", p.p95TickMs())))
                .append(row("Max tick", String.format(Locale.ROOT, "%.2f ms", p.maxTickMs())))
                .append(row("Estimated TPS", String.format(Locale.ROOT, "%.2f", p.estimatedTps())))
                .append(row("Heap", (p.usedMemoryBytes() / 1048576L) + " MiB / " + (p.maxMemoryBytes() / 1048576L) + " MiB"))
                .append(row("Players / dimensions", p.players() + " / " + p.dimensions()))
                .append(row("Entities / chunks", metric(p.entities()) + " / " + metric(p.loadedChunks())))
                .append(row("Recent runtime events", Integer.toString(s.events().size())))
                .append(row("Recent crash reports", Integer.toString(s.crashes().size())))
                .append("</tbody></table></div>");
        // The crash table appears only when crashes were recorded, and a truncated crash report
        // gets a TRUNCATED badge next to its file name.
        if (!s.crashes().isEmpty()) {
            html.append("<h3>Recent crash reports</h3><div class=\"table-wrap\"><table><thead><tr><th>File</th><th>Exception</th><th>Summary</th><th>Potentially involved</th></tr></thead><tbody>");
            for (CrashFinding crash : s.crashes()) {
                html.append("<tr><td>").append(e(crash.reportFile()))
                        .append(crash.truncated() ? " <span class=\"badge warn\">TRUNCATED</span>" : "")
                        .append("</td><td><code>").append(e(crash.exceptionType())).append("</code></td><td>")
                        .append(e(crash.summary())).append("</td><td>")
                        .append(e(String.join(", ", crash.likelyMods()))).append("</td></tr>");
            }
            html.append("</tbody></table></div>");
        }
        html.append("<p class=\"muted\">Runtime measurements describe observed symptoms. They do not identify a mod as the cause without additional evidence.</p></section>");
    }

    /**
     * Negative values mean the metric was not available and render as "N/A"; zero is shown as 0.
     */
    private static String metric(long value) {
        return value < 0 ? "N/A" : Long.toString(value);
    }

    /**
     * The profiler section has no id and no nav link. With zero samples it shows only a
     * placeholder, and observations are listed in full when present.
     */
    private static void runtimeProfiler(StringBuilder html, RuntimeProfileSummary profile) {
        html.append("<section><h2>Runtime Profiler</h2>");
        if (profile.samples() == 0) {
            html.append("<p class=\"muted\">No profiler samples yet.</p></section>");
            return;
        }
        html.append("<div class=\"table-wrap\"><table><tbody>")
                .append(row("Samples", Integer.toString(profile.samples())))
                .append(row("Average / P95 / Max", String.format(Locale.ROOT, "%.2f / %.2f / %.2f ms",
                        profile.averageTickMs(), profile.p95TickMs(), profile.maxTickMs())))
                .append(row("Slow / severe ticks", profile.slowTicks() + " / " + profile.severeTicks()))
                .append(row("Peak entities", metric(profile.peakEntities())))
                .append(row("Peak block entities", metric(profile.peakBlockEntities())))
                .append(row("Peak loaded chunks", metric(profile.peakLoadedChunks())))
                .append("</tbody></table></div>");
        if (!profile.observations().isEmpty()) {
            html.append("<ul>");
            for (String observation : profile.observations()) {
                html.append("<li>").append(e(observation)).append("</li>");
            }
            html.append("</ul>");
        }
        html.append("</section>");
    }

    /**
     * A null window is replaced by RuntimeWindow.unavailable(), so the table always renders. The
     * note after it follows a fixed precedence: unavailable, then truncated, then the baseline
     * message only when baselineOnly is set.
     */
    private static void appendRuntimeWindow(StringBuilder html, RuntimeWindow window, boolean baselineOnly) {
        RuntimeWindow safe = window == null ? RuntimeWindow.unavailable() : window;
        html.append("<h3>Current runtime observation window</h3><div class=\"table-wrap\"><table><tbody>")
                .append(row("Window available", Boolean.toString(safe.available())))
                .append(row("Window start", safe.startTime().isBlank() ? "—" : safe.startTime()))
                .append(row("Window end", safe.endTime().isBlank() ? "—" : safe.endTime()))
                .append(row("Retained / observed events", safe.retainedEventCount() + " / " + safe.observedEventCount()))
                .append(row("Configured event limit", Integer.toString(safe.configuredLimit())))
                .append(row("Window truncated", Boolean.toString(safe.truncated())))
                .append(row("Event-limit truncation", Boolean.toString(safe.eventLimitTruncated())))
                .append(row("Log-tail byte truncation", Boolean.toString(safe.logTailTruncated())))
                .append("</tbody></table></div>");
        if (!safe.available()) {
            html.append("<p class=\"muted\">No timestamped runtime observation window was available for this Scan.</p>");
        } else if (safe.truncated()) {
            html.append("<p class=\"history-note\"><strong>Runtime history window is truncated.</strong> "
                    + "Older missing runtime observations are classified as AGED OUT when timestamps "
                    + "prove they fell before the retained window. AGED OUT is not treated as resolved or removed.</p>");
        } else if (baselineOnly) {
            html.append("<p class=\"muted\">This window has been saved with the baseline and will be used "
                    + "by the next completed Scan to classify runtime observation changes safely.</p>");
        }
    }

    /**
     * An empty integration list is reported as disabled or unavailable instead of writing an empty
     * table. Each row shows ACTIVE or INACTIVE from the available flag.
     */
    private static void integrations(StringBuilder html, List<IntegrationStatus> integrations) {
        html.append("<section><h2>Mod Integrations</h2>");
        if (integrations.isEmpty()) {
            html.append("<p class=\"muted\">Integrations are disabled or unavailable.</p></section>");
            return;
        }
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>Integration</th><th>Status</th><th>Detected mods</th><th>Capabilities</th></tr></thead><tbody>");
        for (IntegrationStatus integration : integrations) {
            html.append("<tr><td>").append(e(integration.displayName())).append("</td>")
                    .append("<td>").append(integration.available() ? "ACTIVE" : "INACTIVE").append("</td>")
                    .append("<td>").append(e(String.join(", ", integration.detectedMods()))).append("</td>")
                    .append("<td>").append(e(String.join("; ", integration.capabilities()))).append("</td></tr>");
        }
        html.append("</tbody></table></div></section>");
    }

    /**
     * Without a previous completed scan, the section shows the baseline message, the current
     * fingerprint when one exists, and the runtime window in baseline mode, then returns before
     * any diff tables.
     */
    private static void versionImpact(StringBuilder html, VersionImpactReport impact, int limit) {
        html.append("<section><h2>Modpack Diff / Version Impact</h2>");
        if (!impact.available()) {
            html.append("<p class=\"muted\"><strong>Baseline created.</strong> No previous completed Scan is available for comparison yet.</p>");
            if (!impact.afterFingerprint().isBlank()) {
                html.append("<div class=\"table-wrap\"><table><tbody>")
                        .append(row("Current pack fingerprint", impact.afterFingerprint()))
                        .append(row("Current fingerprint kind", impact.afterFingerprintKind().name()))
                        .append("</tbody></table></div>");
            }
            appendRuntimeWindow(html, impact.currentRuntimeWindow(), true);
            html.append("</section>");
            return;
        }
        // New and resolved standalone diagnostic counts show "N/A" when diagnostic history was not
        // persisted, instead of a misleading zero.
        html.append("<div class=\"table-wrap\"><table><tbody>")
                .append(row("Comparison basis", "Immediately previous completed Scan"))
                .append(row("Before fingerprint", impact.beforeFingerprint()))
                .append(row("Before fingerprint kind", impact.beforeFingerprintKind().name()))
                .append(row("After fingerprint", impact.afterFingerprint()))
                .append(row("After fingerprint kind", impact.afterFingerprintKind().name()))
                .append(row("Added / Removed / Changed", impact.diff().added() + " / " + impact.diff().removed() + " / " + impact.diff().changed()))
                .append(row("Changed mods", Integer.toString(impact.changedModIds().size())))
                .append(row("Resolved metadata drift", Integer.toString(impact.diff().resolvedMetadataEntries().size())))
                .append(row("New standalone diagnostics", impact.diagnosticHistoryAvailable()
                        ? Integer.toString(impact.newDiagnosticIds().size()) : "N/A"))
                .append(row("Resolved standalone diagnostics", impact.diagnosticHistoryAvailable()
                        ? Integer.toString(impact.resolvedDiagnosticIds().size()) : "N/A"))
                .append("</tbody></table></div>");
        if (!impact.diagnosticHistoryAvailable()) {
            html.append("<p class=\"muted\">Historical diagnostics were not persisted for the immediately previous scan. Diagnostic observation changes will become available after the next completed Scan.</p>");
        } else {
            DiagnosticDelta delta = impact.diagnosticDelta();
            RuntimeWindow window = impact.currentRuntimeWindow();
            html.append("<h3>Diagnostic changes by source</h3>")
                    .append("<p class=\"muted\">Pack/content changes and diagnostic observations are independent. "
                            + "Runtime findings are observation-window based: disappearing from a bounded "
                            + "log window is not proof that a problem was fixed. Performance state "
                            + "transitions are reported separately and are not counted as new/resolved diagnostics.</p>")
                    .append("<div class=\"table-wrap\"><table><thead><tr><th>Source</th><th>New / newly observed</th><th>Resolved / no longer observed</th><th>Aged out</th></tr></thead><tbody>")
                    .append("<tr><td>Static</td><td>").append(delta.newStaticDiagnosticIds().size()).append("</td><td>").append(delta.resolvedStaticDiagnosticIds().size()).append("</td><td>—</td></tr>")
                    .append("<tr><td>Runtime / crash</td><td>").append(delta.newRuntimeDiagnosticIds().size()).append("</td><td>").append(delta.resolvedRuntimeDiagnosticIds().size()).append("</td><td>").append(delta.agedOutRuntimeDiagnosticIds().size()).append("</td></tr>")
                    .append("<tr><td>Performance (standalone)</td><td>").append(delta.newPerformanceDiagnosticIds().size()).append("</td><td>").append(delta.resolvedPerformanceDiagnosticIds().size()).append("</td><td>—</td></tr>")
                    .append("<tr><td>Performance state transitions</td><td colspan=\"3\">").append(delta.performanceTransitions().size()).append("</td></tr>")
                    .append("</tbody></table></div>");
            appendRuntimeWindow(html, window, false);
            if (!delta.unverifiedMissingRuntimeDiagnosticIds().isEmpty()) {
                html.append("<p class=\"history-note\"><strong>Some missing runtime observations could not be verified against the retained window.</strong> They are not counted as resolved.</p>");
            }
            // Flattens every delta category into tagged lines in a fixed order: static, runtime,
            // aged-out, unverified, transitions, then performance. The detail limit then cuts from
            // the end of that order.
            List<String> diagnosticChanges = new ArrayList<>();
            delta.newStaticDiagnosticIds().forEach(id -> diagnosticChanges.add("NEW · STATIC · " + id));
            delta.resolvedStaticDiagnosticIds().forEach(id -> diagnosticChanges.add("RESOLVED · STATIC · " + id));
            delta.newRuntimeDiagnosticIds().forEach(id -> diagnosticChanges.add("NEWLY OBSERVED · RUNTIME · " + id));
            delta.resolvedRuntimeDiagnosticIds().forEach(id -> diagnosticChanges.add("NO LONGER OBSERVED · RUNTIME · " + id));
            delta.agedOutRuntimeDiagnosticIds().forEach(id -> diagnosticChanges.add("AGED OUT · RUNTIME · " + id));
            delta.unverifiedMissingRuntimeDiagnosticIds().forEach(id -> diagnosticChanges.add("WINDOW UNKNOWN · RUNTIME · " + id));
            for (com.melvavo.diff.PerformanceTransition transition : delta.performanceTransitions()) {
                diagnosticChanges.add("TRANSITION · PERFORMANCE · " + transition.fromDiagnosticId()
                        + " → " + transition.toDiagnosticId());
            }
            delta.newPerformanceDiagnosticIds().forEach(id -> diagnosticChanges.add("NEW · PERFORMANCE · " + id));
            delta.resolvedPerformanceDiagnosticIds().forEach(id -> diagnosticChanges.add("RESOLVED · PERFORMANCE · " + id));
            if (!diagnosticChanges.isEmpty()) {
                html.append("<div class=\"table-wrap\"><table><thead><tr><th>Diagnostic observation delta</th></tr></thead><tbody>");
                int diagnosticCount = 0;
                for (String item : diagnosticChanges) {
                    // Post-increment cap: exactly limit lines are rendered, and truncated()
                    // reports the full list size.
                    if (diagnosticCount++ >= limit) {
                        break;
                    }
                    html.append("<tr><td><code>").append(e(item)).append("</code></td></tr>");
                }
                html.append("</tbody></table></div>");
                truncated(html, diagnosticChanges.size(), limit);
            }
        }
        // Content diff entries are shown in their given order, capped by the limit, with a
        // truncation note based on the full entry count.
        if (!impact.diff().entries().isEmpty()) {
            html.append("<h3>Changes</h3><div class=\"table-wrap\"><table><thead><tr><th>Type</th><th>Category</th><th>Object</th></tr></thead><tbody>");
            int count = 0;
            for (DiffEntry entry : impact.diff().entries()) {
                if (count++ >= limit) break;
                html.append("<tr><td>").append(e(entry.changeType().name()))
                        .append("</td><td>").append(e(entry.category()))
                        .append("</td><td><code>").append(e(entry.key())).append("</code></td></tr>");
            }
            html.append("</tbody></table></div>");
            truncated(html, impact.diff().entries().size(), limit);
        }
        // Metadata drift gets its own table, kept separate from content changes, with the same cap
        // and truncation note.
        if (!impact.diff().resolvedMetadataEntries().isEmpty()) {
            html.append("<h3>Resolved/runtime metadata drift</h3>")
                    .append("<p class=\"muted\">Dependency metadata reported by the loader changed, but this is not treated as a source-pack content change.</p>")
                    .append("<div class=\"table-wrap\"><table><thead><tr><th>Type</th><th>Mod</th></tr></thead><tbody>");
            int count = 0;
            for (DiffEntry entry : impact.diff().resolvedMetadataEntries()) {
                if (count++ >= limit) break;
                html.append("<tr><td>").append(e(entry.changeType().name()))
                        .append("</td><td><code>").append(e(entry.key())).append("</code></td></tr>");
            }
            html.append("</tbody></table></div>");
            truncated(html, impact.diff().resolvedMetadataEntries().size(), limit);
        }
        html.append("</section>");
    }


    /**
     * Inventory of mods in a collapsible dataset. The header count is the full list size, while
     * rows stop at the limit; the loader name is passed so ModOrigin can word the "Loaded via"
     * column.
     */
    private static void mods(StringBuilder html, List<ModInfo> mods, int limit, String loader) {
        datasetOpen(html, "Mods", mods.size(), "Installed mod inventory and declared dependencies.");
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>Mod ID</th><th>Name</th><th>Version</th><th>Authors</th><th>Loaded via</th><th>Dependencies</th></tr></thead><tbody>");
        int count = 0;
        for (ModInfo mod : mods) {
            if (count++ >= limit) break;
            // Joins dependency descriptions with "; ", and an empty dependency list yields an
            // empty cell.
            String deps = mod.dependencies().stream()
                    .map(HtmlReportWriter::dependencyText)
                    .reduce((a, b) -> a + "; " + b)
                    .orElse("");
            html.append("<tr><td><code>").append(e(mod.modId())).append("</code></td><td>")
                    .append(e(mod.displayName())).append("</td><td>")
                    .append(e(mod.version())).append("</td><td>")
                    .append(e(mod.authors())).append("</td><td>")
                    .append(e(ModOrigin.displayName(mod.modOrigin(), loader))).append("</td><td>")
                    .append(e(deps)).append("</td></tr>");
        }
        html.append("</tbody></table></div>");
        truncated(html, mods.size(), limit);
        datasetClose(html);
    }

    /**
     * Formats one dependency as id, range and bracketed type. For example, id "alpha", range
     * "[1.0,)" and type REQUIRED give "alpha [1.0,) [REQUIRED]".
     */
    private static String dependencyText(DependencyInfo dep) {
        return dep.modId() + " " + dep.versionRange() + " [" + dep.type() + "]";
    }

    /**
     * Recipe rows stop at the limit. The output gets an " xN" suffix only when more than one item
     * is produced.
     */
    private static void recipes(StringBuilder html, List<RecipeInfo> recipes, int limit) {
        datasetOpen(html, "Recipes", recipes.size(), "Recipe index. Expand only when you need raw inventory details.");
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>ID</th><th>Provider</th><th>Type</th><th>Output</th><th>Inputs</th></tr></thead><tbody>");
        int count = 0;
        for (RecipeInfo recipe : recipes) {
            if (count++ >= limit) break;
            // Sums accepted item ids across all inputs. For example, three inputs accepting 1, 4
            // and 1 items give "6 accepted item reference(s)".
            int inputs = recipe.inputs().stream().mapToInt(i -> i.acceptedItemIds().size()).sum();
            html.append("<tr><td><code>").append(e(recipe.recipeId())).append("</code></td><td>")
                    .append(e(recipe.sourceModId())).append("</td><td>")
                    .append(e(recipe.recipeTypeId())).append("</td><td>")
                    .append(e(recipe.outputItemId())).append(recipe.outputCount() > 1 ? " x" + recipe.outputCount() : "")
                    .append("</td><td>").append(inputs).append(" accepted item reference(s)</td></tr>");
        }
        html.append("</tbody></table></div>");
        truncated(html, recipes.size(), limit);
        datasetClose(html);
    }

    /**
     * Tag rows show the registry, the tag id prefixed with "#", and the member count, not the
     * members themselves.
     */
    private static void tags(StringBuilder html, List<TagInfo> tags, int limit) {
        datasetOpen(html, "Tags", tags.size(), "Tag registry inventory.");
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>Registry</th><th>Tag</th><th>Members</th></tr></thead><tbody>");
        int count = 0;
        for (TagInfo tag : tags) {
            if (count++ >= limit) break;
            html.append("<tr><td>").append(e(tag.registryId())).append("</td><td><code>#")
                    .append(e(tag.tagId())).append("</code></td><td>")
                    .append(tag.members().size()).append("</td></tr>");
        }
        html.append("</tbody></table></div>");
        truncated(html, tags.size(), limit);
        datasetClose(html);
    }

    /**
     * Loot rows show pool and reference counts only; the tables' contents are not expanded.
     */
    private static void loot(StringBuilder html, List<LootInfo> loot, int limit) {
        datasetOpen(html, "Loot", loot.size(), "Loot table inventory.");
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>ID</th><th>Provider</th><th>Category</th><th>Pools</th><th>References</th></tr></thead><tbody>");
        int count = 0;
        for (LootInfo info : loot) {
            if (count++ >= limit) break;
            html.append("<tr><td><code>").append(e(info.lootTableId())).append("</code></td><td>")
                    .append(e(info.providerModId())).append("</td><td>")
                    .append(e(info.category())).append("</td><td>")
                    .append(info.pools()).append("</td><td>")
                    .append(info.references().size()).append("</td></tr>");
        }
        html.append("</tbody></table></div>");
        truncated(html, loot.size(), limit);
        datasetClose(html);
    }

    /**
     * Worldgen rows list the registry type, object id, provider and reference count, capped by the
     * limit.
     */
    private static void worldgen(StringBuilder html, List<WorldgenInfo> worldgen, int limit) {
        datasetOpen(html, "Worldgen", worldgen.size(), "World-generation object inventory.");
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>Type</th><th>ID</th><th>Provider</th><th>References</th></tr></thead><tbody>");
        int count = 0;
        for (WorldgenInfo info : worldgen) {
            if (count++ >= limit) break;
            html.append("<tr><td>").append(e(info.registryType())).append("</td><td><code>")
                    .append(e(info.objectId())).append("</code></td><td>")
                    .append(e(info.providerModId())).append("</td><td>")
                    .append(info.references().size()).append("</td></tr>");
        }
        html.append("</tbody></table></div>");
        truncated(html, worldgen.size(), limit);
        datasetClose(html);
    }

    /**
     * The JSON column has three states: "-" for non-JSON files, "valid", and "INVALID" for JSON
     * that did not parse.
     */
    private static void resources(StringBuilder html, List<ResourceInfo> resources, int limit) {
        datasetOpen(html, "Resources", resources.size(), "Raw resource inventory; useful for deep investigation, not first-line triage.");
        html.append("<div class=\"table-wrap\"><table><thead><tr><th>Type</th><th>Namespace</th><th>Path</th><th>Provider</th><th>Size</th><th>JSON</th></tr></thead><tbody>");
        int count = 0;
        for (ResourceInfo resource : resources) {
            if (count++ >= limit) break;
            html.append("<tr><td>").append(e(resource.packType())).append("</td><td>")
                    .append(e(resource.namespace())).append("</td><td><code>")
                    .append(e(resource.path())).append("</code></td><td>")
                    .append(e(resource.providerModId())).append("</td><td>")
                    .append(resource.sizeBytes()).append("</td><td>")
                    .append(resource.json() ? (resource.validJson() ? "valid" : "INVALID") : "-")
                    .append("</td></tr>");
        }
        html.append("</tbody></table></div>");
        truncated(html, resources.size(), limit);
        datasetClose(html);
    }

    /**
     * Reads "key=value" strings from EXACT_PHYSICAL_OWNER evidence. A later object with the same
     * key overwrites an earlier one, and unknown keys are ignored. For example, logical=a:b,
     * provider=alpha and proof=hash_match give "resource a:b · provider alpha · proof hash match".
     */
    private static String exactOwnershipSummary(Diagnostic diagnostic) {
        List<String> objects = evidenceObjects(diagnostic, "EXACT_PHYSICAL_OWNER");
        if (objects.isEmpty()) return "";
        String provider = "";
        String logical = "";
        String source = "";
        String proof = "";
        for (String object : objects) {
            if (object.startsWith("provider=")) provider = object.substring("provider=".length());
            else if (object.startsWith("logical=")) logical = object.substring("logical=".length());
            else if (object.startsWith("source=")) source = object.substring("source=".length());
            else if (object.startsWith("proof=")) proof = object.substring("proof=".length());
        }
        List<String> parts = new ArrayList<>();
        if (!logical.isBlank()) parts.add("resource " + logical);
        if (!provider.isBlank()) parts.add("provider " + provider);
        if (!source.isBlank()) parts.add("source " + source);
        if (!proof.isBlank()) parts.add("proof " + proof.replace('_', ' '));
        return String.join(" · ", parts);
    }

    /**
     * Collects the objects of every evidence item with the given code, skipping null or blank
     * values and duplicates. A null diagnostic or code returns an empty list.
     */
    private static List<String> evidenceObjects(Diagnostic diagnostic, String code) {
        if (diagnostic == null || code == null) return List.of();
        return diagnostic.evidence().stream()
                .filter(item -> code.equals(item.code()))
                .flatMap(item -> item.objects().stream())
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Extra CSS classes are added only when non-blank, so passing "" keeps the plain card style.
     */
    private static void issueCard(StringBuilder html, String label, int value, String extraClass) {
        html.append("<div class=\"card");
        if (extraClass != null && !extraClass.isBlank()) html.append(" ").append(e(extraClass));
        html.append("\"><span>").append(e(label)).append("</span><b>")
                .append(value).append("</b></div>");
    }

    private static void priorityTile(StringBuilder html, String priority, int value) {
        html.append("<div class=\"priority-tile priority-").append(priority.toLowerCase(Locale.ROOT)).append("\">")
                .append("<span class=\"muted\">").append(e(priority)).append("</span><b>")
                .append(value).append("</b></div>");
    }

    private static void severityTile(StringBuilder html, String severity, int value) {
        html.append("<div class=\"sev-tile sev-").append(severity.toLowerCase(Locale.ROOT)).append("\">")
                .append("<span class=\"muted\">").append(e(severity)).append("</span><b>")
                .append(value).append("</b></div>");
    }

    /**
     * Emits a key/value pair as two grid cells. Both sides are escaped, and a null value becomes
     * an empty cell.
     */
    private static String kv(String key, String value) {
        return "<div>" + e(key) + "</div><div>" + e(value == null ? "" : value) + "</div>";
    }

    /**
     * Opens a collapsed details block whose chip shows the full entry count, not the number of
     * rows the limit lets through; datasetClose must follow to close both elements.
     */
    private static void datasetOpen(StringBuilder html, String title, int total, String note) {
        html.append("<details class=\"dataset\"><summary><span>").append(e(title))
                .append("</span><span class=\"count-chip\">").append(total)
                .append(" entries</span></summary><div class=\"dataset-body\">");
        if (note != null && !note.isBlank()) {
            html.append("<p class=\"dataset-note\">").append(e(note)).append("</p>");
        }
    }

    private static void datasetClose(StringBuilder html) {
        html.append("</div></details>");
    }

    /**
     * Table row with an escaped header cell and value cell. Unlike kv, the value is not
     * null-checked here, but e() itself returns "" for null.
     */
    private static String row(String key, String value) {
        return "<tr><th>" + e(key) + "</th><td>" + e(value) + "</td></tr>";
    }

    /**
     * Writes a note only when entries were cut. For example, total 350 with limit 200 gives
     * "Showing first 200 of 350 entries."
     */
    private static void truncated(StringBuilder html, int total, int limit) {
        if (total > limit) {
            html.append("<p class=\"muted\">Showing first ").append(limit)
                    .append(" of ").append(total)
                    .append(" entries. Increase report.htmlDetailLimit in config if needed.</p>");
        }
    }

    /**
     * Sanitizes first and then escapes. The ampersand is replaced first so the entities added
     * afterwards are not escaped again. For example, the replacements turn a<b & 'c' into a&lt;b
     * &amp; &#39;c&#39;.
     */
    private static String e(String value) {
        if (value == null) return "";
        String sanitized = ExportSanitizer.sanitize(value);
        return sanitized.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Fix information for the included current findings: a base safety level per diagnostic id,
     * the full capability map as supplied, the four safety bucket counts, the readiness totals,
     * and whether a live assessment was supplied at all.
     */
    private record FixAvailability(
            Map<String, FixSafetyLevel> byDiagnostic,
            Map<String, FixCapability> capabilities,
            int safe, int conditional, int manual, int unsupported,
            int ready, int planOnly, int blocked, int stageable,
            boolean liveAssessed
    ) {
    }

    /**
     * One related mod with its display name and its non-INFO findings; the list is copied to an
     * immutable list when the group is built.
     */
    private record ModGroup(String modId, String displayName, List<Diagnostic> diagnostics) {
    }
}
