#!/usr/bin/env bash
# Starts nats-server on localhost:4222 and, on it, the NATS Streaming stand-in for "test-cluster".
cd "$(dirname "$0")/.."
nats-server -a localhost -p 4222 &
trap 'kill $!' EXIT
sleep 1
mvn -q test-compile exec:java@streaming
