#!/usr/bin/env bash
# Prepares the update server stand-in's files (filled in with the update stand-in).
exit 0
