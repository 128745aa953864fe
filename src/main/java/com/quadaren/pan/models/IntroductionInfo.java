/*
 * Plain data holder: a player name and a multiplayer version number.
 */
package com.quadaren.pan.models;

public class IntroductionInfo
{
    public String Name;
    public int MultiplayerVersion;
}
