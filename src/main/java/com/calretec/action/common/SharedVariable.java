package com.calretec.action.common;

import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.entity.FamilyGroupEntityList;
import com.calretec.action.entity.FamilySearchList;
import com.calretec.action.entity.QRCodeResultList;

import java.util.List;

/**
 * State the older screens hand to the next screen through static fields instead of intent extras.
 * Several names do not say what they hold; the comments do.
 */
public class SharedVariable {

    /** Device id for DeviceShareActivity. */
    public static String deviceId;
    /** The user's role on that device (relationshipType, 1 = owner). */
    public static int distributionSeconds;
    /** Family id picked in FamilyGroupActivity. */
    public static String userName;
    /** Family name picked in FamilyGroupActivity. */
    public static String phoneNumber;
    /** Uid of the family member picked in FamilyActivity. */
    public static String sessionId;
    /** Whether that member is the family administrator (grade "T"). */
    public static boolean isReady;
    /** Search keyword. */
    public static String qrCodeText = "";
    /** URL opened by WebViewActivity. */
    public static String qrCodeValue = "";
    /** Result of a scanned device QR code, shown by QRCodeScannerSuccessActivity. */
    public static QRCodeResultList qrCodeResult;
    /** Device opened in DeviceDetailActivity. */
    public static DeviceEntityList.DeviceEntity selectedDevice;
    public static List<DeviceEntityList.DeviceEntity> deviceList;
    public static List<FamilyGroupEntityList.FamilyGroupEntity> familyGroups;
    /** Account picked in AccountSearchActivity. */
    public static FamilySearchList.FamilySearchEntity familySearchResult;
}
