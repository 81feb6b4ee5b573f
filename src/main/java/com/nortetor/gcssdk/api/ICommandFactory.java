/*
 * Declares builders that each return a Command, which carries a cmd code and the full MAV packet
 * bytes. They cover writing and reading flight-controller settings and link control such as
 * connect, disconnect, heartbeat and restoring defaults. Setters take the value to write, and
 * getters take no arguments except the firmware-version query.
 */
package com.nortetor.gcssdk.api;

import com.nortetor.gcssdk.api.model.RemoterChannelRevOption;
import com.nortetor.gcssdk.protocol.type.CopterType;
import com.nortetor.gcssdk.protocol.type.ModuleType;

public interface ICommandFactory {

     /**
      * Receiver verification has separate start and end commands, so a caller sends one and later
      * the other.
      */
     Command startReciverVerifyCommand();

     Command endReciverVerifyCommand();

     Command setVoltageCommand(double voltage);

     Command setIdlingCommand(int channel);

     Command setOutControlProjectionCommand(int proj);

     Command setLowVoltageProjectionCommand(double lat,double lng,int high);

     /**
      * Unlike the other setters, this one takes no value.
      */
     Command setReciverTypeCommand();

     Command setRemoteChannelRevCommand(RemoterChannelRevOption option);

     Command setSensitivityCommand(int r,int J,int y);

     Command setTurnBackFlightHeightCommand(int h);

     Command setGpsChipOffsetCommand(float x,float y);

     Command setFlightHeightLimitCommand(int h);

     Command setFccCopterTypeCommand(CopterType type);

     Command setAxleDistanceCommand(int h);

     Command getSensitivityCommand();

     Command getIdlingCommand();

     Command getLowVoltageProjectionCommand();

     Command getOutControlProjectionCommand();

     Command getReciverTypeCommand();

     Command getRemoteChannelRevCommand();

     Command getTurnBackFlightHeightCommand();

     Command getGpsChipOffsetCommand();

     Command getFlightHeightLimitCommand();

     Command getFccCopterTypeCommand();

     Command getFccInfoCommand();

     /**
      * The ModuleType argument picks the module whose firmware version is requested.
      */
     Command getFirmwareVersionCommand(ModuleType type);

     Command getAxleDistanceCommand();

     Command getFlightRangeRaidusCommand();

     Command connectCommand();

     Command disconnectCommand();

     Command heartBeatCommand();

     Command resoreToDefaultCommand();
}
