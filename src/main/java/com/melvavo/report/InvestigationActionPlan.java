/*
 * Holds the steps of an investigation; nulls become an empty string or empty lists, the first
 * check is trimmed, and the lists are copied unmodifiably.
 */
package com.melvavo.report;

import java.util.List;

public record InvestigationActionPlan(String firstCheck,List<String>evidence,List<String>affectedObjects,List<String>context,List<String>verification){
    public InvestigationActionPlan{firstCheck=firstCheck==null?"":firstCheck.trim();evidence=evidence==null?List.of():List.copyOf(evidence);affectedObjects=affectedObjects==null?List.of():List.copyOf(affectedObjects);context=context==null?List.of():List.copyOf(context);verification=verification==null?List.of():List.copyOf(verification);}
}
