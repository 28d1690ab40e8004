/*
 * Holds a parsed model's system settings, parts list and manufacturing info, plus lookup tables
 * built from them. createWorkBlockInfoDict must run after partsInfos is filled: it indexes parts
 * by their no and passes that map to the manufacturing info, which builds the work-block table.
 * The work-block getters read that table, and it stays empty until the call is made.
 */
package com.belnonex.vpsapviewer.importer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DFMData {
    private static final String TAG = "DFMData";

    class SystemInfoBlock {
        public int fileVersion = 0;
        public DFMDefines.UpCoord upCoord = DFMDefines.UpCoord.Y;
    }

    public final SystemInfoBlock systemInfo = new SystemInfoBlock();
    public final List<DFMPartsInfo> partsInfos = new ArrayList<>();
    public final DFMManufacturingInfo manufacturingInfo = new DFMManufacturingInfo();

    private final Map< Integer, DFMPartsInfo > partsInfoDictByNo = new HashMap<>();
    private Map< Integer, DFMWorkBlockInfo > workBlockInfoDict = new HashMap<>();

    public int workBlockId = 0;

    public DFMDefines.UpCoord getUpCoord() {
        return systemInfo.upCoord;
    }

    public void createWorkBlockInfoDict() {
        // Clearing first lets the index be rebuilt; a later part with the same no replaces an
        // earlier one.
        partsInfoDictByNo.clear();
        for ( DFMPartsInfo partsInfo : partsInfos ) {
            partsInfoDictByNo.put( partsInfo.no, partsInfo );
        }

        workBlockInfoDict = manufacturingInfo.createWorkBlockInfoDict( partsInfoDictByNo );
    }

    /**
     * Looks up the current workBlockId; an id with no entry gives an empty string rather than
     * null.
     */
    public String getWorkBlockName() {
        if (workBlockInfoDict.containsKey( workBlockId )) {
            DFMWorkBlockInfo wbInfo = workBlockInfoDict.get( workBlockId );
            return wbInfo.workBlockName;
        }
        return "";
    }

    public Map< Integer, DFMPartsInfo > getPartsInfoDictByNo() { return partsInfoDictByNo; }

    public DFMWorkBlockInfo getWorkBlockInfo( int workBlockId ) {
        if (workBlockInfoDict.containsKey( workBlockId )) {
            return workBlockInfoDict.get( workBlockId );
        }

        return null;
    }

    /**
     * Copies the keys into a new list in HashMap iteration order, so changing the list leaves the
     * table untouched.
     */
    public List< Integer > getWorkBlockIds() {
        List< Integer > workBlockIds = new ArrayList<>();

        for ( Integer workBlockId : workBlockInfoDict.keySet() ) {
            workBlockIds.add( workBlockId );
        }

        return workBlockIds;
    }
}
