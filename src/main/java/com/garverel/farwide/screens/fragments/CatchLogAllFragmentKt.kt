package com.garverel.farwide.screens.fragments
