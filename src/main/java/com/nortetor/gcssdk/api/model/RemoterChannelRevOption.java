package com.nortetor.gcssdk.api.model;

/**
 * Option of ICommandFactory.setRemoteChannelRevCommand.
 */
public class RemoterChannelRevOption {
}
