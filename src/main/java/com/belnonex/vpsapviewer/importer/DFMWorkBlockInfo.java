/*
 * Result for one work block: its line, the flow-index ranges it covers and their combined span,
 * the blocks parallel to it, and the parts numbers in its show and trans lists, all filled in by
 * DFMManufacturingInfo.
 */
package com.belnonex.vpsapviewer.importer;

import com.belnonex.vpsapviewer.Range;

import java.util.ArrayList;
import java.util.List;

public class DFMWorkBlockInfo {
    public int workBlockID = 0;
    public int lineAssemblyID = 0;
    public String workBlockName = "";
    /**
     * Replaced by the line's shared Range, so changing its fields changes them for every block of
     * the same line.
     */
    public Range lineAssemblyFlowObjectRange = new Range(0, 0);
    public final List<Range> flowObjectRangeList = new ArrayList<>();
    public Range wholeFlowObjectRange = new Range(0, 0);
    public final List<Integer> parallelWorkBlockIDList = new ArrayList<>();
    public final List<Integer> showList = new ArrayList<>();
    public final List<Integer> transList = new ArrayList<>();

    public DFMWorkBlockInfo(int wBlockID, int lAssemblyID, String wBlockName) {
        workBlockID = wBlockID;
        lineAssemblyID = lAssemblyID;
        workBlockName = wBlockName;
    }

    /**
     * The whole range starts as a copy of the first range, and later ranges widen the copy, so the
     * stored ranges (and a line range shared with other blocks) stay as they were.
     */
    public void addFlowObjectRange(Range flowObjectRange) {
        flowObjectRangeList.add(flowObjectRange);
        if (flowObjectRangeList.size() == 1) {
            wholeFlowObjectRange = new Range(flowObjectRange.start, flowObjectRange.end);
        } else {
            if (flowObjectRange.start < wholeFlowObjectRange.start) {
                wholeFlowObjectRange.start = flowObjectRange.start;
            }
            if (flowObjectRange.end > wholeFlowObjectRange.end) {
                wholeFlowObjectRange.end = flowObjectRange.end;
            }
        }
    }

    /**
     * Replaces the list with the given IDs minus this block's own ID; for example, ID 4 given [3,
     * 4, 5] stores [3, 5].
     */
    public void setParallelWorkBlocks(List<Integer> wBlockIDs) {
        parallelWorkBlockIDList.clear();
        for (int id : wBlockIDs) {
            if (id != workBlockID) {
                parallelWorkBlockIDList.add(id);
            }
        }
    }
}
