/*
 * Immutable investigation group whose compact constructor normalizes its input. Nulls become empty
 * strings or empty lists, a null priority becomes INFO, and a null plan becomes an empty one. The
 * lists are copied, the counts are clamped at zero, and the returned count and sampled flag are
 * derived from the target list.
 */
package com.melvavo.report;

import com.melvavo.diagnostics.DiagnosticPriority;

import java.util.List;

public record InvestigationGroup(String id,String title,DiagnosticPriority priority,String primaryDiagnosticId,List<String>actionableDiagnosticIds,List<String>contextDiagnosticIds,int occurrenceCount,int affectedTargetCount,List<String>affectedTargets,boolean affectedTargetsSampled,int affectedTargetsReturned,List<String>rootCauseActors,List<String>modificationSources,List<String>primaryContextActors,List<String>contextualActors,List<String>categories,List<String>relationshipReasons,List<String>causalChains,InvestigationActionPlan actionPlan){
    public InvestigationGroup{
        id=id==null?"":id;title=title==null?"":title;priority=priority==null?DiagnosticPriority.INFO:priority;
        primaryDiagnosticId=primaryDiagnosticId==null?"":primaryDiagnosticId;actionableDiagnosticIds=actionableDiagnosticIds==null?List.of():List.copyOf(actionableDiagnosticIds);
        contextDiagnosticIds=contextDiagnosticIds==null?List.of():List.copyOf(contextDiagnosticIds);affectedTargets=affectedTargets==null?List.of():List.copyOf(affectedTargets);affectedTargetsReturned=affectedTargets.size();
        rootCauseActors=rootCauseActors==null?List.of():List.copyOf(rootCauseActors);modificationSources=modificationSources==null?List.of():List.copyOf(modificationSources);
        primaryContextActors=primaryContextActors==null?List.of():List.copyOf(primaryContextActors);contextualActors=contextualActors==null?List.of():List.copyOf(contextualActors);
        categories=categories==null?List.of():List.copyOf(categories);relationshipReasons=relationshipReasons==null?List.of():List.copyOf(relationshipReasons);causalChains=causalChains==null?List.of():List.copyOf(causalChains);
        actionPlan=actionPlan==null?new InvestigationActionPlan("",List.of(),List.of(),List.of(),List.of()):actionPlan;occurrenceCount=Math.max(0,occurrenceCount);affectedTargetCount=Math.max(0,affectedTargetCount);
        // Uses the clamped total. Example: a total of 40 with 10 listed targets marks the group
        // sampled even if false was passed; a true passed in stays true.
        affectedTargetsSampled=affectedTargetsSampled||affectedTargetCount>affectedTargetsReturned;
    }
    public int actionableCount(){return actionableDiagnosticIds.size();}
    public int contextCount(){return contextDiagnosticIds.size();}
    /**
     * A group counts as grouped when it has more than one actionable diagnostic or any context
     * diagnostic.
     */
    public boolean grouped(){return actionableDiagnosticIds.size()>1||!contextDiagnosticIds.isEmpty();}
}
