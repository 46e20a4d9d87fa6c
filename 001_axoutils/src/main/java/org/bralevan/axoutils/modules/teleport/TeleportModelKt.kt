package org.bralevan.axoutils.modules.teleport
