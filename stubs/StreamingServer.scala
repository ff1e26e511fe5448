/*
 * Stand-in for the NATS Streaming server, for tests and local runs; not the real server.
 * It sits on a real nats-server and answers the io.nats.stan 0.4.1 client's connect, publish,
 * subscribe (new only, or all stored), ack and close. Logs live in memory only.
 */
package stubs

import io.nats.client.{Connection, ConnectionFactory, Message, MessageHandler}
import io.nats.stan.protobuf._
import scala.collection.mutable

object StreamingServer {
  case class Sub(clientId: String, subject: String, durable: String, ackInbox: String, var inbox: String,
                 var acked: Long, var online: Boolean)

  /** Serves clusterId on the NATS server at natsUrl until the returned connection is closed. */
  def start(natsUrl: String, clusterId: String): Connection = {
    val nc = new ConnectionFactory(natsUrl).createConnection()
    val prefix = s"_STAN.$clusterId.${java.util.UUID.randomUUID}"
    val logs = mutable.Map[String, mutable.ArrayBuffer[MsgProto]]()
    val subs = mutable.ArrayBuffer[Sub]()

    // One lock for all handlers, as each subscription delivers on its own thread.
    def on(subject: String)(f: Message => Unit): Unit =
      nc.subscribe(subject, new MessageHandler {
        override def onMessage(m: Message): Unit = subs.synchronized(f(m))
      })
    def reply(m: Message, response: com.google.protobuf.MessageLite): Unit = nc.publish(m.getReplyTo, response.toByteArray)
    def log(subject: String) = logs.getOrElseUpdate(subject, mutable.ArrayBuffer())
    def deliver(sub: Sub, msgs: Seq[MsgProto]): Unit = msgs.foreach(msg => nc.publish(sub.inbox, msg.toByteArray))

    on(s"_STAN.discover.$clusterId") { m =>
      reply(m, ConnectResponse.newBuilder.setPubPrefix(s"$prefix.pub").setSubRequests(s"$prefix.sub")
        .setUnsubRequests(s"$prefix.unsub").setCloseRequests(s"$prefix.close").build)
    }

    on(s"$prefix.pub.>") { m =>
      val pub = PubMsg.parseFrom(m.getData)
      val stored = log(pub.getSubject)
      val msg = MsgProto.newBuilder.setSubject(pub.getSubject).setSequence(stored.length + 1L)
        .setTimestamp(System.currentTimeMillis * 1000000L).setData(pub.getData).build
      stored += msg
      reply(m, PubAck.newBuilder.setGuid(pub.getGuid).build)
      subs.filter(s => s.online && s.subject == pub.getSubject).foreach(deliver(_, Seq(msg)))
    }

    on(s"$prefix.sub") { m =>
      val req = SubscriptionRequest.parseFrom(m.getData)
      val stored = log(req.getSubject)
      val sub = subs.find(s => req.getDurableName.nonEmpty && s.durable == req.getDurableName &&
        s.clientId == req.getClientID && s.subject == req.getSubject).getOrElse {
        // A new subscription starts after what is stored, unless it asks for all of it.
        val start = if (req.getStartPosition == StartPosition.First) 0L else stored.length.toLong
        val s = Sub(req.getClientID, req.getSubject, req.getDurableName, s"$prefix.ack.${req.getInbox}", "", start, false)
        subs += s
        s
      }
      sub.inbox = req.getInbox
      sub.online = true
      reply(m, SubscriptionResponse.newBuilder.setAckInbox(sub.ackInbox).build)
      deliver(sub, stored.drop(sub.acked.toInt))
    }

    on(s"$prefix.ack.>") { m =>
      val ack = Ack.parseFrom(m.getData)
      subs.find(_.ackInbox == m.getSubject).foreach(s => s.acked = math.max(s.acked, ack.getSequence))
    }

    on(s"$prefix.close") { m =>
      val clientId = CloseRequest.parseFrom(m.getData).getClientID
      // Durable subscriptions stay, offline, for the client's next connection.
      subs --= subs.filter(s => s.clientId == clientId && s.durable.isEmpty)
      subs.filter(_.clientId == clientId).foreach(_.online = false)
      reply(m, CloseResponse.newBuilder.build)
    }
    nc
  }

  def main(args: Array[String]): Unit = {
    start(args.headOption.getOrElse("nats://localhost:4222"), "test-cluster")
    Thread.currentThread.join()
  }
}
