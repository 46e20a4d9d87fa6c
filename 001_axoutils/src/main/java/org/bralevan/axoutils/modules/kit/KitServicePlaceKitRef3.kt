package org.bralevan.axoutils.modules.kit
