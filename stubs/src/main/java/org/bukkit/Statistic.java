// Stand-in of the Paper API: org.bukkit.Statistic (the untyped statistics the server counts).
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, PLAYER_KILLS, MOB_KILLS, JUMP, LEAVE_GAME, TIME_SINCE_DEATH, DAMAGE_TAKEN
}
