/*
 * Gathers the enums used when reading model data: block kinds, the key strings for system, parts
 * and manufacturing entries, the up axis, texture projection and length units. Tag enums return
 * their literal key text through getString. Two lookups map raw values back to constants and fall
 * back to a default instead of returning null.
 */
package com.belnonex.vpsapviewer.importer;

public class DFMDefines {

    public enum BlockType {
        Unknown,
        System,
        Parts,
        Relation,
        Human,
        Hand,
        Tools,
        OrgLink,
        Measure,
        Harness,
        Harness2,
        Anno,
        BOM,
        Path,
        SubPath,
        PathComment,
        SubView,
        Manufacturing,
    }

    public enum SystemTag {
        FileVersion( "FileVersion" ),
        UpCoord( "UpCoord" );

        private final String _string;

        SystemTag( String str ) {
            _string = str;
        }

        public String getString() {
            return _string;
        }
    }

    /**
     * Axis index: X is 0, Y is 1, Z is 2.
     */
    public enum UpCoord {
        X( 0 ),
        Y( 1 ),
        Z( 2 );

        private final int value;

        UpCoord( int value ) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PartsTag {
        Name( "Name" ),
        No( "No" ),
        Unit( "Unit" ),
        /**
         * The constant name and its key differ: PartsType reads the key "TYPE".
         */
        PartsType( "TYPE" ),
        ParentNo( "ParentNo" ),
        InitAbsPosition( "InitAbsPosition" ),
        InitAbsAttitude( "InitAbsAttitude" ),
        RelPosition( "RelPosition" ),
        RelAttitude( "RelAttitude" ),
        Title( "Title" ),
        ShapeB( "ShapeB" ),
        Texture( "Texture" );

        private final String _string;

        PartsTag( String str ) {
            _string = str;
        }

        public String getString() {
            return _string;
        }
    }

    public enum TextureProjection {
        L_PROJ_X( 0 ),
        L_PROJ_Y( 1 ),
        L_PROJ_Z( 2 ),
        L_PROJ_LABEL( 3 );

        private final int value;

        TextureProjection( int value ) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants linearly by value. Any value outside 0 to 3, such as 7, returns
         * L_PROJ_X, so the result is never null.
         */
        public static TextureProjection getEnum( int value ) {
            TextureProjection ret = null;
            for ( TextureProjection item : TextureProjection.values() ) {
                if ( item.getValue() == value ) {
                    ret = item;
                    break;
                }
            }
            if ( ret == null ) {
                ret = L_PROJ_X;
            }

            return ret;
        }
    }

    public enum ManufacturingTag {
        ManufacturingDataFileVersion( "ManufacturingDataFileVersion" ),
        FlowFolder( "FlowFolder" ),
        VpsLinkNo_offset( "VpsLinkNo_offset" ),
        ASY( "ASY" ),
        PRT( "PRT" ),
        PRO( "PRO" ),
        HNS( "HNS" ),
        Separators( "Separators" ),
        WorkBlock( "WorkBlock" ),
        WorkBlock_Group( "WorkBlock_Group" );

        private final String _string;

        ManufacturingTag( String str ) {
            _string = str;
        }

        public String getString() {
            return _string;
        }
    }

    /**
     * Millimetres per unit, with MM as 1: 2 inches times 25.4 gives 50.8 mm, and 3 metres give
     * 3000.
     */
    public enum UnitMag {
        Meter( 1000.0f ),
        CM( 10.0f ),
        MM( 1.0f ),
        Inch( 25.4f ),
        Foot( 304.8f );

        private final float value;

        UnitMag( float value ) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    public enum UnitValue {
        Meter( "meter" ),
        CM( "cm" ),
        MM( "mm" ),
        Inch( "inch" ),
        Foot( "foot" );

        private final String _string;

        UnitValue( String str ) {
            _string = str;
        }

        public String getString() {
            return _string;
        }

        /**
         * Matches the lowercase key exactly and case-sensitively, so "Meter" or an unlisted unit
         * falls back to MM. A null value throws NullPointerException because equals is called on
         * it.
         */
        public static UnitValue getEnum( String value ) {
            UnitValue ret = null;
            for ( UnitValue item : UnitValue.values() ) {
                if ( value.equals( item.getString() ) ) {
                    ret = item;
                    break;
                }
            }
            if ( ret == null ) {
                ret = MM;
            }

            return ret;
        }
    }

}
