/*
 * Collects an import's manufacturing records through the add methods: a header, flow objects,
 * separators, work blocks and work block groups. It then turns them into one DFMWorkBlockInfo per
 * work block. analyzeBlockInfo maps each work block onto index ranges of the flowObjects list. A
 * line assembly covers the objects before its own flow object, and separators cut that span into
 * segments that the block's indices pick. The analysis then links blocks that share an outermost
 * parallel group, and fills each block's show and trans lists with parts numbers. All records, and
 * header.offsetSize, must be in place before createWorkBlockInfoDict is called, because the
 * analysis reads them as they stand.
 */
package com.belnonex.vpsapviewer.importer;

import android.util.Log;

import com.belnonex.vpsapviewer.Color;
import com.belnonex.vpsapviewer.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DFMManufacturingInfo {

	private final static String TAG = "DFMManufacturingInfo";

	/**
	 * Only getPartsNo (through offsetSize) and the debug log read these header values.
	 */
	public final MFGHeader			header = new MFGHeader();
	/**
	 * Kept in the order added; the analysis treats a position in this list as the flow order, and
	 * every range it builds is a pair of indices into this list.
	 */
	public final List<MFGFlowObject> flowObjects = new ArrayList<>();
	private final List<MFGSeparators> separators = new ArrayList<>();
	private final List<MFGWorkBlock> workBlocks = new ArrayList<>();
	private final List<MFGWorkBlock_Group> workBlockGroups = new ArrayList<>();

	private final boolean debugBlockInfo;
	private final boolean debugBlockInfo2;

    DFMManufacturingInfo() {
		debugBlockInfo = false;
		debugBlockInfo2 = false;
	}

	//---------- private Method ----------

	// Manufacturing Dataブロック
	class MFGHeader {
		public int version = 0;
		public int productObjectID = 0;
		public int offsetSize = 0;
	}

	// FlowObjectブロック
	class MFGFlowObject {
		public String		flowObjectType = "";
		public int			objectID = 0;
		public int			typeCD = 0;
		public int			symbolID = 0;
		public int			vpsLinkNo = 0;
		public int			flag = 0;

		/**
		 * True only for an ASY object whose flag has bit 0x08 set: flag 0x0C gives true, 0x04
		 * gives false. getStartFlowObject uses it to decide whether a separator's assembly is
		 * widened backwards.
		 */
		public boolean isSubAssyLine() {
			return (flowObjectType.equals(DFMDefines.ManufacturingTag.ASY.getString()) &&
					(flag & 0x08) != 0);
		}
	}

	// Separatorsブロック
	class MFGSeparators {
		public int			lineAssemblyObjectID = 0;
		public int			separatorSize = 0;
		public List<Integer> separatorPositionObjectIDs = new ArrayList<>();
	}

	// WorkBlockブロック
	class MFGWorkBlock {
		public int			workBlockID = 0;
		public int			lineAssemblyObjectID = 0;
		public String	workBlockTitle = "";
		public String		workBlockGUID = "";
		public int			workBlockSize = 0;
		public List<Integer> workBlockIndices = new ArrayList<>();
		public int			slotSize = 0;
		public List<Integer> objectIDs = new ArrayList<>();
		public Color		workBlockColor = new Color();
	}

	// WorkBlock_Groupブロック
	class MFGWorkBlock_Group {
		public int			workBlock_GroupID = 0;
		public int			parallelFlag = 0;
		public int			workBlock_GroupSize = 0;
		public List<Integer> workBlockIDs = new ArrayList<>();
	}

	/**
	 * Linear search that returns the list index of the first object with this ID, or -1 when none
	 * matches.
	 */
	private int findFlowObject(int objectID)
	{
		for (int no = 0;no < flowObjects.size();++no)
		{
			if (flowObjects.get(no).objectID == objectID)
			{
				return no;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first separator record for the line, or -1; the analysis does not
	 * split a line that has no record.
	 */
	private int findSeparators(int lineAssemblyObjectID)
	{
		for (int no = 0;no < separators.size();++no)
			if (separators.get(no).lineAssemblyObjectID == lineAssemblyObjectID)
			{
				return no;
			}

		return -1;
	}

	/**
	 * Turns a link number into the parts number used as the key of partsInfoDict, e.g. vpsLinkNo
	 * 105 with offsetSize 100 gives 5.
	 */
	private int getPartsNo(int vpsLinkNo)
	{
		return vpsLinkNo - header.offsetSize;
	}

	//---------- Method ----------

	public void addMFGFlowObjectBlock(String flowObjectType, int objectID, int typeCD, int symbolID, int vpsLinkNo, int flag)
	{
		MFGFlowObject flowObj = new MFGFlowObject();

		flowObj.flowObjectType = flowObjectType;
		flowObj.objectID = objectID;
		flowObj.typeCD = typeCD;
		flowObj.symbolID = symbolID;
		flowObj.vpsLinkNo = vpsLinkNo;
		flowObj.flag = flag;

		flowObjects.add(flowObj);
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes by the caller show here;
	 * separatorSize is kept as given and is what the analysis and the log use as the count.
	 */
	public void addMFGSeparatorsBlock(int lineAssemblyObjectID,
                                      int separatorSize, List<Integer> separatorPositionObjectIDs)
	{
		MFGSeparators separatorsInfo = new MFGSeparators();

		separatorsInfo.lineAssemblyObjectID = lineAssemblyObjectID;
		separatorsInfo.separatorSize = separatorSize;
		separatorsInfo.separatorPositionObjectIDs = separatorPositionObjectIDs;

		separators.add(separatorsInfo);
	}

	/**
	 * slotSize is derived from the length of objectIDs, while workBlockSize is taken as passed and
	 * bounds the index loop in the log.
	 */
	public void addMFGWorkBlockBlock(int workBlockID,
                                     int lineAssemblyObjectID,
                                     String   workBlockTitle ,
                                     String        workBlockGUID,
                                     int           workBlockSize,
                                     List<Integer> workBlockIndices,
                                     List<Integer> objectIDs,
                                     Color         workBlockColor)
	{
		MFGWorkBlock workBlock = new MFGWorkBlock();

		workBlock.workBlockID = workBlockID;
		workBlock.lineAssemblyObjectID = lineAssemblyObjectID;
		workBlock.workBlockTitle = workBlockTitle;
		workBlock.workBlockGUID = workBlockGUID;
		workBlock.workBlockSize = workBlockSize;
		workBlock.workBlockIndices = workBlockIndices;
		workBlock.slotSize = objectIDs.size();
		workBlock.objectIDs = objectIDs;
		workBlock.workBlockColor = workBlockColor;

		workBlocks.add(workBlock);
	}

	/**
	 * Member IDs may name work blocks or other groups; the group lookups below tell them apart by
	 * checking whether an ID equals some group's own ID.
	 */
	public void addMFGWorkBlockGroupBlock(int workBlock_GroupID,
                                          int parallelFlag,
                                          List<Integer> workBlockIDs)
	{
		MFGWorkBlock_Group workBlockGroup = new MFGWorkBlock_Group();

		workBlockGroup.workBlock_GroupID = workBlock_GroupID;
		workBlockGroup.parallelFlag = parallelFlag;
		workBlockGroup.workBlock_GroupSize = workBlockIDs.size();
		workBlockGroup.workBlockIDs = workBlockIDs;

		workBlockGroups.add(workBlockGroup);
	}

	/**
	 * Each call builds a fresh map keyed by work block ID; nothing is kept between calls.
	 */
	public Map<Integer, DFMWorkBlockInfo> createWorkBlockInfoDict(
			Map<Integer, DFMPartsInfo> partsInfoDict)
	{
		return analyzeBlockInfo(partsInfoDict);
	}

	/**
	 * Writes every record to the debug log. The separator and work block loops run up to the
	 * stored size fields, so those sizes must not exceed the lengths of their lists.
	 */
	public void printMFGInfoInfo()
	{
		Log.d(TAG, "Manufacturing Info {");
		Log.d(TAG, "  HeaderBlock {");
		Log.d(TAG, String.format("    ManufacturingDataFileVersion { Version=%d }", header.version));
		Log.d(TAG, String.format("    FlowFolder { ProductObjectID=%d }", header.productObjectID));
		Log.d(TAG, String.format("    VpsLinkNo_offset { OffsetSize=%d }", header.offsetSize));
		Log.d(TAG, "  }");
		Log.d(TAG, "  FlowObject {");
		for (int no = 0;no < flowObjects.size(); ++no)
		{
			MFGFlowObject flowObject = flowObjects.get(no);
			String flagS = String.format("0x%02x", flowObject.flag);
			Log.d(TAG, String.format("    [%d] %s, ObjectID=%d, VpsLinkNo=%d, flag=%s",no,
					flowObject.flowObjectType,flowObject.objectID, flowObject.vpsLinkNo,flagS));
		}
		Log.d(TAG, "  }");

		// One builder is reused for every entry line and emptied after each log call.
		StringBuilder sb = new StringBuilder();

		Log.d(TAG, "  Separators {");
		for (int no = 0;no < separators.size();++no)
		{
			MFGSeparators separatorsInfo = separators.get(no);
            String lineAssemblyObjectIDS = String.format(Locale.US,"%d", separatorsInfo.lineAssemblyObjectID);

            sb.append(String.format(Locale.US,
					"    [%d] lineAssemblyID=%s, separatorSize=%d",no,lineAssemblyObjectIDS,
					separatorsInfo.separatorSize));
            if (separatorsInfo.separatorSize > 0)
            {
                sb.append(", separatorPosition={");
                for (int i = 0;i < separatorsInfo.separatorSize;++i)
                {
                    String sepS = String.format(Locale.US,"%d", separatorsInfo.separatorPositionObjectIDs.get(i));
                    if (i != 0)
					{
						sb.append(",");
					}
                    sb.append(String.format("%s", sepS));
                }
                sb.append("}");
            }
            Log.d(TAG, sb.toString());
            sb.setLength(0);
		}
		Log.d(TAG, "  }");
		sb.setLength(0);

		Log.d(TAG, "  WorkBlock {");
		for (int no = 0;no < workBlocks.size();++no)
		{
			MFGWorkBlock workBlock = workBlocks.get(no);
            String workBlockIDS = String.format(Locale.US,"0x%06x", workBlock.workBlockID);
            String lineAssemblyIDS = String.format(Locale.US,"%d", workBlock.lineAssemblyObjectID);

            sb.append(String.format(Locale.US,
					"    [%d] workBlockID=%s, lineAssemblyID=%s, workBlockTitle=%s, workBlockSize=%d",
					no,workBlockIDS,lineAssemblyIDS,workBlock.workBlockTitle,workBlock.workBlockSize));
            if (workBlock.workBlockSize > 0)
            {
                sb.append(", workBlockIndex={");
                for (int i = 0;i < workBlock.workBlockSize;++i)
                {
                    if (i != 0) sb.append(",");
                    sb.append(String.format(Locale.US,"%d", workBlock.workBlockIndices.get(i)));
                }
                sb.append("}");
            }
            Log.d(TAG, sb.toString());
            sb.setLength(0);
		}
		Log.d(TAG, "  }");
        sb.setLength(0);

		Log.d(TAG, "  WorkBlock_Group {");
		for (int no = 0;no < workBlockGroups.size();++no)
		{
			MFGWorkBlock_Group workBlockGroup = workBlockGroups.get(no);
			String workBlock_GroupIDS = String.format("0x%06x", workBlockGroup.workBlock_GroupID);
			String parallelFlagS = String.format("0x%06x", workBlockGroup.parallelFlag);

            sb.append(String.format(Locale.US,
					"    [%d] workBlock_GroupID=%s, parallelFlag=%s, workBlock_GroupSize=%d",
					no,workBlock_GroupIDS,parallelFlagS,
					workBlockGroup.workBlock_GroupSize));
			if (workBlockGroup.workBlock_GroupSize > 0)
			{
				sb.append(", workBlockID={");
				for (int i = 0;i < workBlockGroup.workBlock_GroupSize;++i)
				{
                    String workBlockIDS = String.format("0x%06x", workBlockGroup.workBlockIDs.get(i));
					if (i != 0)
					{
						sb.append(",");
					}
                    sb.append(String.format("%s", workBlockIDS));
				}
				sb.append("}");
			}
            Log.d(TAG, sb.toString());
            sb.setLength(0);
		}
		Log.d(TAG, "  }");

		Log.d(TAG, "}");
	}

	/**
	 * Runs three passes: ranges per block, then parallel links, then the show and trans lists. The
	 * last pass reads the range and parallel list of every block, so it can only start after the
	 * first two have finished.
	 */
	private Map<Integer, DFMWorkBlockInfo> analyzeBlockInfo(Map<Integer, DFMPartsInfo> partsInfoDict)
	{
		Map<Integer, Range> flowObjectRangeDict = new HashMap<>();
		Map<Integer, DFMWorkBlockInfo> workBlockInfoDict = new HashMap<>();

		for (MFGWorkBlock workBlock : workBlocks)
		{
			DFMWorkBlockInfo workBlockInfo = new DFMWorkBlockInfo(
					workBlock.workBlockID, workBlock.lineAssemblyObjectID, workBlock.workBlockTitle);

			// The range is computed once per line, and the same Range object is shared by all
			// blocks of that line. Example: the line's object at index 10 with its assembly run
			// starting at 4 gives Range(4, 9), which leaves out the line object itself.
			if (!flowObjectRangeDict.containsKey(workBlock.lineAssemblyObjectID))
			{
				int endIndex = findFlowObject(workBlock.lineAssemblyObjectID) - 1;
				int startIndex = getStartFlowObject(partsInfoDict, workBlock.lineAssemblyObjectID, false);
				flowObjectRangeDict.put(workBlock.lineAssemblyObjectID, new Range(startIndex, endIndex));
			}
			workBlockInfo.lineAssemblyFlowObjectRange = flowObjectRangeDict.get(workBlock.lineAssemblyObjectID);

			// Without a separator record, the block covers the whole line range.
			int no = findSeparators(workBlock.lineAssemblyObjectID);
			if (no < 0)
			{
				workBlockInfo.addFlowObjectRange(workBlockInfo.lineAssemblyFlowObjectRange);
			}
			else
			{
				MFGSeparators separatorsInfo = separators.get(no);
				// Index k picks the segment between separator k-1 and separator k; segment 0
				// starts at the line start and segment separatorSize ends at the line end. With
				// separatorSize 2, index 1 runs from the start of separator 0's run to one before
				// the start of separator 1's run.
				for (int index : workBlock.workBlockIndices)
				{
					int st;
					if (index == 0)
					{
						st = workBlockInfo.lineAssemblyFlowObjectRange.start;
					}
					else
					{
						// With searchDetail true, a separator is widened backwards only when it is
						// a sub-assembly line; otherwise its own index is used.
						st = getStartFlowObject(partsInfoDict, separatorsInfo.separatorPositionObjectIDs.get(index - 1), true);
					}

					int en;
					if (index == separatorsInfo.separatorSize)
					{
						en = workBlockInfo.lineAssemblyFlowObjectRange.end;
					}
					else
					{
						en = getStartFlowObject(partsInfoDict, separatorsInfo.separatorPositionObjectIDs.get(index), true) - 1;
						// The subtraction gives -1 when the next separator's run starts at index
						// 0, so the end is held at 0.
						if (en < 0)
							en = 0;
					}
					// 終了位置が開始位置より前の場合は開始位置に合わせる
					if (en < st)
					{
						Log.d(TAG,String.format("endIndex is less than startIndex. endIndex modify. startIndex=%d, endIndex=%d", st, en));
						en = st;
					}
					workBlockInfo.addFlowObjectRange(new Range(st, en));
				}
			}
			workBlockInfoDict.put(workBlock.workBlockID, workBlockInfo);
		}

		// 並列グループに属するWorkBlockを設定
		for (DFMWorkBlockInfo workBlockInfo : workBlockInfoDict.values())
		{
			// Uses the outermost group that holds this block. Only when that group's parallelFlag
			// is nonzero do all work blocks under it, nested groups expanded, become this block's
			// parallel set.
			int parallelGroupNo = getWorkBlockGroupIndexBelongToGroup(workBlockInfo.workBlockID);
			if (parallelGroupNo != Integer.MAX_VALUE)
			{
				if (workBlockGroups.get(parallelGroupNo).parallelFlag != 0)
				{
					List<Integer> ids = getWorkBlockIDsBelongToGroup(workBlockGroups.get(parallelGroupNo).workBlock_GroupID);
					workBlockInfo.setParallelWorkBlocks(ids);
				}
			}
		}

		// show,trans情報生成
		for (DFMWorkBlockInfo workBlockInfo : workBlockInfoDict.values())
		{
			// show情報生成
			for (int index = workBlockInfo.wholeFlowObjectRange.start;
				 index <= workBlockInfo.wholeFlowObjectRange.end;index++)
			{
				// Walks the whole span, gaps between segments included, and records the parts
				// numbers of PRT and ASY objects in flow order.
				MFGFlowObject flowObject = flowObjects.get(index);
				if (flowObject.flowObjectType.equals(DFMDefines.ManufacturingTag.PRT.getString()) ||
						flowObject.flowObjectType.equals(DFMDefines.ManufacturingTag.ASY.getString()))
				{
					workBlockInfo.showList.add(getPartsNo(flowObject.vpsLinkNo));
				}
			}

			// trans情報生成
			for (DFMWorkBlockInfo other : workBlockInfoDict.values())
			{
				// Only other blocks on the same line count, and parallel ones are skipped. Each
				// block that starts earlier in the flow adds its PRT and ASY parts numbers, and
				// these blocks are visited in the map's iteration order, so the groups in
				// transList follow no set block order.
				if (other.workBlockID != workBlockInfo.workBlockID && other.lineAssemblyID == workBlockInfo.lineAssemblyID)
				{
					// 並列関係はtrans対象外
					if (workBlockInfo.parallelWorkBlockIDList.contains(other.workBlockID))
					{
						continue;
					}
					// 開始位置が前にあるworkBlockのみを対象にする。
					if (other.wholeFlowObjectRange.start < workBlockInfo.wholeFlowObjectRange.start)
					{
						for (int index = other.wholeFlowObjectRange.start;index <= other.wholeFlowObjectRange.end;index++)
						{
							MFGFlowObject flowObject = flowObjects.get(index);
							if (flowObject.flowObjectType.equals(
									DFMDefines.ManufacturingTag.PRT.getString()) ||
								flowObject.flowObjectType.equals(
									DFMDefines.ManufacturingTag.ASY.getString()))
							{
								workBlockInfo.transList.add(getPartsNo(flowObject.vpsLinkNo));
							}
						}
					}
				}
			}
		}

		return workBlockInfoDict;
	}

	/**
	 * Finds the first group that lists this work block, then asks the same question with that
	 * group's ID, so the result is the index of the outermost enclosing group. Example: block 7 in
	 * group A, A listed in group B, B in none: returns B's index. Returns Integer.MAX_VALUE when
	 * the block is in no group.
	 */
	private int getWorkBlockGroupIndexBelongToGroup(int workBlockID)
	{
		for (int no = 0;no < workBlockGroups.size();++no)
		{
			MFGWorkBlock_Group workBlockGroup = workBlockGroups.get(no);
			if (workBlockGroup.workBlockIDs.contains(workBlockID))
			{
				int no2 = getWorkBlockGroupIndexBelongToGroup(workBlockGroup.workBlock_GroupID);
				if (no2 == Integer.MAX_VALUE)
				{
					return no;
				}
				else {
					return no2;
				}
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Flattens a group into work block IDs. An ID that matches no group is taken as a work block
	 * and returned alone, and a member that is a group ID is expanded recursively. Example: group
	 * B holding 3 and group A, with A holding 7 and 8, gives [3, 7, 8].
	 */
	private List<Integer> getWorkBlockIDsBelongToGroup(int workBlockGroupID)
	{
		List<Integer> ids = new ArrayList<>();
		int workBlockGroupNo = getWorkBlockGroupIndex(workBlockGroupID);
		if (workBlockGroupNo == Integer.MAX_VALUE)
		{
			ids.add(workBlockGroupID);
		}
		else
		{
			for (int id : workBlockGroups.get(workBlockGroupNo).workBlockIDs)
			{
				int no2 = getWorkBlockGroupIndex(id);
				if (no2 == Integer.MAX_VALUE)
				{
					ids.add(id);
				}
				else
				{
					ids.addAll(getWorkBlockIDsBelongToGroup(id));
				}
			}
		}
		return ids;
	}

	/**
	 * Index of the first group with this ID, or Integer.MAX_VALUE (not -1) when none matches, the
	 * marker the two lookups above test for.
	 */
	private int getWorkBlockGroupIndex(int workBlockGroupID)
	{
		for (int no = 0;no < workBlockGroups.size();++no)
		{
			if (workBlockGroups.get(no).workBlock_GroupID == workBlockGroupID)
				return no;
		}
		return Integer.MAX_VALUE;
	}

	// ASYの場合、同じ部品またはその子部品が続く範囲の先頭まで遡る
	private int getStartFlowObject(Map<Integer, DFMPartsInfo> partsInfoDict,
            int flowObjectID, boolean searchDetail)
	{
		// Any non-ASY object, and with searchDetail set any ASY that is not a sub-assembly line,
		// starts at its own index. Otherwise the scan runs backwards while parts numbers equal
		// this one or descend from it. Example: ASY at index 7 for part 5, objects 3 to 6 under
		// part 5, object 2 not: the result is 3.
		int no = findFlowObject(flowObjectID);
		MFGFlowObject flowObject = flowObjects.get(no);
		int partsNo = getPartsNo(flowObject.vpsLinkNo);

		if (!flowObject.flowObjectType.equals(DFMDefines.ManufacturingTag.ASY.getString()))
			return no;
		if (searchDetail && !flowObject.isSubAssyLine())
			return no;

		int startIndex = no - 1;
		int partsNo2;
		for (no = startIndex;no >= 0;no--)
		{
			partsNo2 = getPartsNo(flowObjects.get(no).vpsLinkNo);
			if (partsNo2 != partsNo && !isIncludedParentParts(partsInfoDict, partsNo2, partsNo))
				break;
		}
		// Reaching -1 means everything before matched, so start at 0. Otherwise step forward past
		// the non-matching object, which brings an assembly with no such objects back to itself.
		if (no < 0)
		{
			no = 0;
		}
		else {
			no++;
		}

		return no;
	}

	/**
	 * Walks up the parent chain from partsNo and returns true on reaching targetPartsNo. Example:
	 * part 12 with parent 8, 8 with parent 3, target 3 gives true. A part missing from the map, or
	 * with parentNo 0 or less, ends the walk with false.
	 */
	private boolean isIncludedParentParts(Map<Integer, DFMPartsInfo> partsInfoDict,
			int partsNo, int targetPartsNo)
	{
		if (partsNo == targetPartsNo)
		{
			return true;
		}
		DFMPartsInfo partsInfo = partsInfoDict.get(partsNo);

		if (partsInfo != null && partsInfo.parentNo > 0)
		{
			return isIncludedParentParts(partsInfoDict, partsInfo.parentNo, targetPartsNo);
		}
		return false;
	}

}
