package com.yahoo.adw.closed_loop.inbound_feed;

import com.yahoo.adw.closed_loop.dimension.ClpReportV1Dimension;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

public class ClpReportV1DimensionKey extends ClpReportV1Dimension {

  private static final String delimiter = ",";
  private static final String underScore = "_";

  public String getDimGroupId() {

    StringBuilder sb = new StringBuilder();

    // This prefix is always written, even when the ids are zero, so an empty key yields "0_0".
    sb.append(this.getAdSystemId()).append(underScore).append(this.getOrderId());

    if (getLineId() != 0) {
      sb.append(underScore).append(getLineId());
    }

    // Only one suffix is ever added. A row with ad 0, exchange 7 and age group 3 gets "_EX_7", and
    // its age group is ignored.
    if (getAdId() != 0) {
      sb.append("_AD_").append(getAdId());
    } else if (getExchangeId() != 0) {
      sb.append("_EX_").append(getExchangeId());
    } else if (getAgeGroupId() != 0) {
      // Age values outside -1 to 6 match no case and append nothing, which leaves just the id
      // prefix.
      switch (getAgeGroupId()) {
        case -1:
          sb.append("_AGE_UNKNOWN");
          break;
        case 1:
          sb.append("_AGE_18-24");
          break;
        case 2:
          sb.append("_AGE_25-34");
          break;
        case 3:
          sb.append("_AGE_35-44");
          break;
        case 4:
          sb.append("_AGE_45-54");
          break;
        case 5:
          sb.append("_AGE_55-64");
          break;
        case 6:
          // Age bucket 6 gets a different label for ad system 1 than for every other ad system.
          if (this.getAdSystemId() == 1) {
            sb.append("_AGE_65+");
          } else {
            sb.append("_AGE_65-120");
          }

      }

    } else if (getGenderId() != 0) {
      // A gender of -1 is written as 0.
      if (getGenderId() == -1) {
        sb.append("_G_").append(0);
      } else {
        sb.append("_G_").append(getGenderId());
      }
    } else if (getFrequency() != 0) {
      // Frequency 10 is written as "10+", and any other value is written as it is.
      if (getFrequency() == 10) {
        sb.append("_FRQ_").append("10+");
      } else {
        sb.append("_FRQ_").append(getFrequency());
      }
    } else if (getDeviceTypeId() != 0) {
      // ad system 2 maps its device type ids to fixed report ids
      if (getAdSystemId() == 2) {
        // Both -1 and any device id other than the three known ones come out as -1.
        if (getDeviceTypeId() == -1) {
          sb.append("_D_").append(-1);
        } else if (getDeviceTypeId() == PanelMetaCache.Device.DESKTOP) {
          sb.append("_D_").append(5199421);
        } else if (getDeviceTypeId() == PanelMetaCache.Device.PHONE) {
          sb.append("_D_").append(5199520);
        } else if (getDeviceTypeId() == PanelMetaCache.Device.TABLET) {
          sb.append("_D_").append(5199503);
        } else {
          sb.append("_D_").append(-1);
        }
      } else {
        // Ad systems other than 2 write the raw device type id.
        sb.append("_D_").append(getDeviceTypeId());
      }
    } else if (getSegmentId() != 0) {
      sb.append("_SEG_").append(getSegmentId());
    }

    return sb.toString();
  }

}
