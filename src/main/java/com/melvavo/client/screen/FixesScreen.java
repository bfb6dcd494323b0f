/*
 * Lists the diagnostics that have a fix capability other than NONE and lets the user filter them
 * by capability kind, page through them and open one in a preview screen. Setup builds the filter,
 * row and paging buttons, clears the rows, then calls ensureRowsLoaded, which filters and sorts
 * diagnostics and hands capability assessment to ClientCoreTaskRunner. The result callback fills
 * allRows and the four counters. applyFilter then narrows allRows into rowsForView, and updatePage
 * maps rowsForView onto the fixed row buttons. offset and selectedIndex index into rowsForView, so
 * applyFilter must run before updatePage whenever allRows or filter changes.
 */
package com.melvavo.client.screen;

import com.melvavo.client.ClientCoreTaskRunner;
import com.melvavo.config.MelvaVoConfig;
import com.melvavo.core.MelvaVoCore;
import com.melvavo.core.MelvaVoRuntime;
import com.melvavo.core.ModpackSnapshot;
import com.melvavo.diagnostics.Diagnostic;
import com.melvavo.diagnostics.DiagnosticRelations;
import com.melvavo.fixes.FixCapability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Fix console listing diagnostics that have fix capabilities, filterable by apply state. */

public final class FixesScreen extends MelvaVoScreen {
    /**
     * The declaration order matters: updateFilterButtons pairs filterButtons.get(i) with
     * values()[i], so the buttons must be created in this same order.
     */
    private enum FixFilter {
        ALL("All"),APPLY("Can Apply"),PLAN("Stage / Plan"),BLOCKED("Blocked");
        private final String label; FixFilter(String label){this.label=label;} String label(){return label;}
    }
    private record FixRow(Diagnostic diagnostic,FixCapability capability){}
    /**
     * Holds the counts over all rows, not just the filtered ones. stageable is counted
     * independently of kind, so one row can add to both plan and stageable.
     */
    private record FixRowsResult(List<FixRow> rows,int ready,int plan,int blocked,int stageable){}
    private List<FixRow> allRows=List.of(); private List<FixRow> rowsForView=List.of(); private final List<class_4185> rowButtons=new ArrayList<>(); private final List<class_4185> filterButtons=new ArrayList<>(); private class_4185 prevButton,nextButton; private int offset,pageSize,selectedIndex=-1; private final String relatedModFilter; private FixFilter filter=FixFilter.ALL;
    /**
     * rowsRequestId grows with each submitted load, and a callback is ignored unless it carries
     * the latest id.
     */
    private int readyCount,planCount,blockedCount,stageableCount; private boolean rowsLoading; private String loadedRowsKey=""; private String loadingRowsKey=""; private String rowsLoadError=""; private long rowsRequestId;

    public FixesScreen(class_437 parent){this(parent,null);}
    public FixesScreen(class_437 parent,String relatedModFilter){super(MelvaVoTranslations.component("MelvaVo / Fixes"),parent);this.relatedModFilter=relatedModFilter;}

    /**
     * Below 610 pixels the four filters form two rows of two, and the top row leaves 72 pixels for
     * History. For example, at width 500 firstWidth=(500-72-12)/2=208 and
     * secondWidth=(500-6)/2=247, so button 1 sits at left+214 and button 3 at left+253 on top+24.
     * When the layout is wide, each filter gets (width-24-78)/4, so at width 700 the buttons are
     * 149 wide and 155 apart.
     */
    @Override protected void method_25426(){int left=workspaceLeft();int top=contentTop();int gap=6;boolean compactFilters=workspaceWidth()<610;int filterWidth=Math.max(44,(workspaceWidth()-gap*4-78)/4);int firstWidth=Math.max(44,(workspaceWidth()-72-gap*2)/2);int secondWidth=Math.max(44,(workspaceWidth()-gap)/2);filterButtons.clear();FixFilter[] filters=FixFilter.values();for(int i=0;i<filters.length;i++){FixFilter selected=filters[i];int x=compactFilters?left+(i%2)*((i<2?firstWidth:secondWidth)+gap):left+i*(filterWidth+gap);int y=compactFilters&&i>=2?top+24:top;int width=compactFilters?(i<2?firstWidth:secondWidth):filterWidth;class_4185 button=addButton(x,y,width,selected.label(),filterTooltip(selected),()->{filter=selected;offset=0;selectedIndex=-1;applyFilter();updatePage();});filterButtons.add(button);}
        addButton(workspaceRight()-72,top,72,"History","View staged/applied fix operations and available rollback history.",()->field_22787.method_1507(new FixHistoryScreen(this)));
        // pageSize is the whole number of rows that fit between listTop and contentBottom, and it
        // is at least 1. Each button opens offset+rowIndex, so it reads the current offset when
        // clicked, and it stays hidden until updatePage fills it.
        int listTop=top+(compactFilters?86:62);pageSize=Math.max(1,(contentBottom()-listTop)/ROW_HEIGHT);rowButtons.clear();for(int i=0;i<pageSize;i++){int rowIndex=i;class_4185 row=new CompatButton(left,listTop+i*ROW_HEIGHT,workspaceWidth(),20,class_2561.method_43473(),button->openAt(offset+rowIndex));row.field_22764=false;rowButtons.add(method_37063(row));}
        prevButton=addButton(workspaceLeft(),footerButtonY(),62,"< Prev",this::previousPage);nextButton=addButton(workspaceLeft()+68,footerButtonY(),62,"Next >",this::nextPage);addBackButton();loadedRowsKey="";if(rowsCacheValid()){applyFilter();updatePage();}else{clearRowsForLoading();applyFilter();updatePage();ensureRowsLoaded();}}

    private boolean rowsCacheValid(){return !loadedRowsKey.isBlank()&&loadedRowsKey.equals(currentRowsKey());}
    /**
     * The key joins the snapshot fingerprint, the identity of the diagnostics object, four fix
     * settings and the mod filter. A new diagnostics instance therefore invalidates the rows even
     * if its contents are equal.
     */
    private String currentRowsKey(){MelvaVoCore core=MelvaVoRuntime.core();ModpackSnapshot snapshot=core.latestSnapshot();String fingerprint=snapshot==null?"no-snapshot":snapshot.fingerprint();return fingerprint+"|"+System.identityHashCode(core.latestDiagnostics())+"|"+String.valueOf(MelvaVoConfig.FIX_ENGINE_ENABLED.get())+"|"+String.valueOf(MelvaVoConfig.FIX_APPLY_ENABLED.get())+"|"+String.valueOf(MelvaVoConfig.FIX_STAGING_ENABLED.get())+"|"+String.valueOf(MelvaVoConfig.MAX_FIX_PLANS_PER_DIAGNOSTIC.get())+"|"+(relatedModFilter==null?"":relatedModFilter);}
    /**
     * Clears the counters along with the rows so the header never shows stale totals during a
     * reload.
     */
    private void clearRowsForLoading(){allRows=List.of();rowsForView=List.of();readyCount=0;planCount=0;blockedCount=0;stageableCount=0;selectedIndex=-1;offset=0;rowsLoadError="";}
    /**
     * Two early returns stop duplicate work: one when rows for this key are already loaded, one
     * when a load for it is already running. Diagnostics are filtered by mod and sorted by
     * priority ordinal, then title, on the calling thread, so buildRows works on a fixed list.
     */
    private void ensureRowsLoaded(){String key=currentRowsKey();if(key.equals(loadedRowsKey))return;if(rowsLoading&&key.equals(loadingRowsKey))return;MelvaVoCore core=MelvaVoRuntime.core();List<Diagnostic> diagnostics=core.latestDiagnostics().all().stream().filter(d->relatedModFilter==null||relatedModFilter.isBlank()||DiagnosticRelations.relatedToMod(d,relatedModFilter)).sorted(Comparator.comparingInt((Diagnostic d)->d.priority().ordinal()).thenComparing(Diagnostic::title)).toList();rowsLoading=true;loadingRowsKey=key;rowsLoadError="";long requestId=++rowsRequestId;
        // If the config or snapshot changed while loading, the result is discarded. A new load
        // starts only if field_22787.field_1755 still refers to this screen. A failure with no
        // message is shown as "Unknown error".
        ClientCoreTaskRunner.submit(field_22787,()->buildRows(diagnostics),result->{
            // Results of superseded requests are dropped.
            if(requestId!=rowsRequestId)return;if(!key.equals(currentRowsKey())){rowsLoading=false;loadingRowsKey="";if(field_22787!=null&&field_22787.field_1755==this)ensureRowsLoaded();return;}applyRowsResult(result);loadedRowsKey=key;loadingRowsKey="";rowsLoading=false;if(field_22787!=null&&field_22787.field_1755==this){applyFilter();updatePage();}},
            failure->{if(requestId!=rowsRequestId)return;if(!key.equals(currentRowsKey())){rowsLoading=false;loadingRowsKey="";return;}rowsLoading=false;loadingRowsKey="";rowsLoadError=failure!=null&&failure.getMessage()!=null?failure.getMessage():"Unknown error";if(field_22787!=null&&field_22787.field_1755==this)updatePage();});}
    /**
     * Capabilities are looked up by diagnostic id. Diagnostics with no entry or kind NONE are left
     * out, so allRows never holds NONE rows. Diagnostics keep their sorted order.
     */
    private FixRowsResult buildRows(List<Diagnostic> diagnostics){Map<String,FixCapability> capabilities=MelvaVoRuntime.core().assessFixCapabilities(diagnostics);ArrayList<FixRow> rows=new ArrayList<>();int ready=0,plan=0,blocked=0,stageable=0;for(Diagnostic diagnostic:diagnostics){FixCapability capability=capabilities.get(diagnostic.id());if(capability!=null&&capability.kind()!=FixCapability.Kind.NONE){switch(capability.kind()){case READY:ready++;break;case PLAN_ONLY:plan++;break;case BLOCKED:blocked++;break;case NONE:continue;default:break;}if(capability.stagePossible())stageable++;rows.add(new FixRow(diagnostic,capability));}}return new FixRowsResult(List.copyOf(rows),ready,plan,blocked,stageable);}
    /**
     * A null result leaves an empty list and zero counts instead of throwing.
     */
    private void applyRowsResult(FixRowsResult result){allRows=result==null?List.of():result.rows();readyCount=result==null?0:result.ready();planCount=result==null?0:result.plan();blockedCount=result==null?0:result.blocked();stageableCount=result==null?0:result.stageable();}

    /**
     * A selection that still fits the filtered list is kept. Otherwise it moves to the first
     * visible row, or to the last row if offset is past the end. With 5 rows, offset 0 and
     * selectedIndex 7, the selection becomes 0. An empty list clears the selection.
     */
    private void applyFilter(){rowsForView=allRows.stream().filter(row->switch(filter){case ALL->true;case APPLY->row.capability().kind()==FixCapability.Kind.READY;case PLAN->row.capability().kind()==FixCapability.Kind.PLAN_ONLY;case BLOCKED->row.capability().kind()==FixCapability.Kind.BLOCKED;}).toList();offset=clampOffset(offset,rowsForView.size(),pageSize);if(rowsForView.isEmpty())selectedIndex=-1;else if(selectedIndex<0||selectedIndex>=rowsForView.size())selectedIndex=Math.min(offset,rowsForView.size()-1);updateFilterButtons();}
    private String filterTooltip(FixFilter value){return switch(value){case ALL->"Show all available Fix previews: executable, staging-only, guidance, and blocked.";case APPLY->"Only concrete SAFE Apply plans validated against current sources and server state.";case PLAN->"Preview and Stage plans that MelvaVo cannot actively apply. Some are guidance-only.";case BLOCKED->"Apply executors exist, but a required setting or validation currently blocks execution.";};}
    /**
     * Filter buttons are re-enabled every time, and only the one matching filter is marked
     * selected.
     */
    private void updateFilterButtons(){for(int i=0;i<filterButtons.size();i++){filterButtons.get(i).field_22763=true;setSelected(filterButtons.get(i),FixFilter.values()[i]==filter);}}
    /**
     * Stops at zero instead of going negative. nextPage below relies on clampOffset for the upper
     * bound.
     */
    private void previousPage(){offset=Math.max(0,offset-pageSize);updatePage();}
    private void nextPage(){offset=clampOffset(offset+pageSize,rowsForView.size(),pageSize);updatePage();}
    private void openAt(int index){if(index>=0&&index<rowsForView.size())field_22787.method_1507(new FixPreviewScreen(this,rowsForView.get(index).diagnostic().id()));}
    /**
     * Returns true only if the offset actually moved, so a scroll at either end reports no change.
     */
    @Override protected boolean scrollContent(int direction){int previous=offset;offset=scrollOffset(offset,rowsForView.size(),pageSize,direction);updatePage();return previous!=offset;}
    /**
     * Each visible button shows mode, safety and title, with the title fitted to contentWidth
     * minus the prefix, suffix and 24 pixels, but never below 30. PLAN_ONLY rows read "Stage" when
     * staging is possible. Next stays enabled while offset+pageSize is below the row count. With
     * 12 rows and a page of 5, it is enabled at offset 5 (10<12) and disabled at offset 10.
     */
    private void updatePage(){offset=clampOffset(offset,rowsForView.size(),pageSize);for(int i=0;i<rowButtons.size();i++){class_4185 row=rowButtons.get(i);int index=offset+i;if(index<rowsForView.size()){FixRow fix=rowsForView.get(index);Diagnostic d=fix.diagnostic();FixCapability capability=fix.capability();String safety=capability.safety().name();String mode=switch(capability.kind()){case READY->"Apply";case PLAN_ONLY->capability.stagePossible()?"Stage":"Plan";case BLOCKED->"Blocked";case NONE->"None";};String prefix="["+tr(mode)+"] ["+safety+"] ";String suffix=capability.requiresChoice()?" \u00b7 choice required":"";row.method_25355(MelvaVoTranslations.component((index==selectedIndex?"> ":"")+prefix+fit(d.title(),Math.max(30,contentWidth()-field_22793.method_1727(prefix+suffix)-24))+suffix));setSelected(row,index==selectedIndex);setTooltip(row,fix.capability().reason());row.field_22764=true;row.field_22763=true;}else{row.field_22764=false;row.field_22763=false;}}if(prevButton!=null)prevButton.field_22763=offset>0;if(nextButton!=null)nextButton.field_22763=offset+pageSize<rowsForView.size();updateFilterButtons();}
    @Override protected boolean activatePrimarySelection(){if(selectedIndex>=0&&selectedIndex<rowsForView.size()){openAt(selectedIndex);return true;}return false;}
    /**
     * With no selection, moving down starts from -1 and lands on row 0, and moving up also lands
     * on row 0. The offset then follows the selection. With pageSize 5 and offset 0, selecting row
     * 5 sets offset to 5-5+1=1.
     */
    @Override protected boolean movePrimarySelection(int delta){if(rowsForView.isEmpty())return false;int current=selectedIndex<0?(delta>0?-1:0):selectedIndex;int next=Math.max(0,Math.min(rowsForView.size()-1,current+delta));selectedIndex=next;if(next<offset)offset=next;else if(next>=offset+pageSize)offset=clampOffset(next-pageSize+1,rowsForView.size(),pageSize);updatePage();return true;}

    /**
     * The header moves down 24 pixels when the filters wrap to two rows. The scope line uses
     * ACCENT whenever relatedModFilter is non-null, but adds the mod prefix only if it is not
     * blank. The third hint line is drawn only when at least 300 pixels are available.
     */
    @Override public void method_25394(class_332 graphics,int mouseX,int mouseY,float partialTick){drawBackground(graphics);drawFooter(graphics);int left=workspaceLeft();boolean compactFilters=workspaceWidth()<610;int top=contentTop()+(compactFilters?50:26);String scopeText=tr("Can Apply: ")+readyCount+" \u00b7 "+tr("Stage / Plan: ")+planCount+" \u00b7 "+tr("Blocked: ")+blockedCount+" \u00b7 "+tr("Stage possible: ")+stageableCount;if(relatedModFilter!=null&&!relatedModFilter.isBlank())scopeText=tr("Mod: ")+relatedModFilter+" \u00b7 "+scopeText;graphics.method_51433(field_22793,fit(scopeText,workspaceWidth()),left,top,relatedModFilter==null?MUTED:ACCENT,false);graphics.method_51433(field_22793,fit(tr("Can Apply requires a validated executable SAFE plan, not just SAFE/CONDITIONAL status."),workspaceWidth()),left,top+12,MUTED,false);if(workspaceWidth()>=300)graphics.method_51433(field_22793,fit(tr("Stage keeps generated data inactive; original mod JARs are never edited."),workspaceWidth()),left,top+24,MUTED,false);
        // The empty-list message is chosen by priority: loading first, then the load error, then a
        // missing snapshot, then no rows at all, and last a message for the active filter. Paging
        // info is shown in the footer only when rows are visible.
        if(rowsForView.isEmpty()){String empty;if(rowsLoading)empty="Loading fix availability...";else if(!rowsLoadError.isBlank())empty="Fix availability failed: "+rowsLoadError;else if(MelvaVoRuntime.core().latestSnapshot()==null)empty="No scan data. Return to Overview and run Scan first.";else if(allRows.isEmpty())empty=relatedModFilter==null?"No fix guidance is available in the current scan.":"No fix guidance is associated with "+relatedModFilter+".";else empty=switch(filter){case ALL->"No fix guidance matches the current selection.";case APPLY->"No fixes currently pass active Apply validation. See Stage / Plan or Blocked.";case PLAN->"No Stage/Plan-only fixes in this scan.";case BLOCKED->"No blocked Apply plans in this scan.";};graphics.method_51433(field_22793,fit(tr(empty),workspaceWidth()),left,top+38,INFO,false);}else drawFooterInfo(graphics,tr(filter.label())+" \u00b7 "+pageLabel(offset,rowsForView.size(),pageSize));super.method_25394(graphics,mouseX,mouseY,partialTick);}
}
