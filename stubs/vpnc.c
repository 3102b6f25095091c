/*
 * Stand-in for vpnc, the VPN client program that the app ships as assets, and for the VPN gateway
 * it talks to: neither can be had here. It speaks to the app as VpncSessionThread and
 * VpncService.establishTunnel expect, and plays the gateway that the properties file named by the
 * environment variable VPNC_GATEWAY describes (keys gateway, id, secret, username, password,
 * address, netmasklen, mtu, dns, domain, split, lifetime).
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/un.h>
#include <unistd.h>
#include "../src/main/jni/fdpass.h"

#define MAX_KEYS 16

static char keys[MAX_KEYS][16], values[MAX_KEYS][256];
static int keyCount;
static volatile sig_atomic_t caughtSignal;

static const char *property(const char *key)
{
    for (int i = 0; i < keyCount; i++)
        if (strcmp(keys[i], key) == 0)
            return values[i];
    return NULL;
}

static int differs(const char *given, const char *key)
{
    return property(key) == NULL || strcmp(given, property(key)) != 0;
}

static const char *option(int argc, char **argv, const char *name)
{
    for (int i = 1; i + 1 < argc; i++)
        if (strcmp(argv[i], name) == 0)
            return argv[i + 1];
    return "";
}

static void readGateway(const char *path)
{
    char line[300], *eq;
    FILE *file = fopen(path ? path : "", "r");

    while (file != NULL && keyCount < MAX_KEYS && fgets(line, sizeof line, file) != NULL) {
        line[strcspn(line, "\r\n")] = 0;
        if ((eq = strchr(line, '=')) == NULL || line[0] == '#')
            continue;
        *eq = 0;
        snprintf(keys[keyCount], sizeof keys[0], "%.15s", line);
        snprintf(values[keyCount++], sizeof values[0], "%.255s", eq + 1);
    }
    if (file != NULL)
        fclose(file);
}

static void readAnswer(char *answer, int size)
{
    if (fgets(answer, size, stdin) == NULL)
        answer[0] = 0;
    answer[strcspn(answer, "\n")] = 0;
}

/* the app sends a few more line feeds after the passwords: take them before answering */
static void takeLineFeeds(void)
{
    struct pollfd in = { .fd = 0, .events = POLLIN };
    char answer[256];

    for (int count = 0; count < 5 && poll(&in, 1, 2000) > 0; count++)
        readAnswer(answer, sizeof answer);
}

static void fail(const char *message)
{
    printf("%s\n", message);
    exit(1);
}

static void onSignal(int sig)
{
    caughtSignal = sig;
}

/* the configuration that vpnc hands to the app, ended by "!" */
static void sendConfiguration(int app)
{
    const char *address = property("address"), *masklen = property("netmasklen");
    const char *split = property("split") ? property("split") : "";
    char routes[256], *route, *rest;
    int count = 0;

    dprintf(app, "TUNDEV=vpncs\n");
    if (address != NULL)
        dprintf(app, "INTERNAL_IP4_ADDRESS=%s\n", address);
    if (address != NULL && masklen != NULL) {
        struct in_addr net;
        inet_pton(AF_INET, address, &net);
        net.s_addr &= htonl(atoi(masklen) == 0 ? 0 : ~0u << (32 - atoi(masklen)));
        dprintf(app, "INTERNAL_IP4_NETMASKLEN=%s\nINTERNAL_IP4_NETADDR=%s\n", masklen, inet_ntoa(net));
    }
    if (property("mtu") != NULL)
        dprintf(app, "INTERNAL_IP4_MTU=%s\n", property("mtu"));
    dprintf(app, "INTERNAL_IP4_DNS=%s\n", property("dns") ? property("dns") : "");
    dprintf(app, "CISCO_DEF_DOMAIN=%s\n", property("domain") ? property("domain") : "");
    for (const char *c = split; *c; c++)
        count += *c == '/';
    if (count > 0)
        dprintf(app, "CISCO_SPLIT_INC=%d\n", count);
    snprintf(routes, sizeof routes, "%s", split);
    count = 0;
    for (route = strtok_r(routes, " ", &rest); route != NULL; route = strtok_r(NULL, " ", &rest)) {
        char *slash = strchr(route, '/');
        if (slash == NULL)
            continue;
        *slash = 0;
        dprintf(app, "CISCO_SPLIT_INC_%d_ADDR=%s\nCISCO_SPLIT_INC_%d_MASKLEN=%s\n", count, route, count, slash + 1);
        count++;
    }
    dprintf(app, "!\n");
}

int main(int argc, char **argv)
{
    const char *gateway = option(argc, argv, "--gateway"), *id = option(argc, argv, "--id");
    const char *username = option(argc, argv, "--username");
    char secret[256], password[256];
    struct in_addr quad;
    struct sockaddr_un addr = { .sun_family = AF_UNIX, .sun_path = "vpncs" };
    struct sigaction action = { .sa_handler = onSignal };
    int server, app;

    setvbuf(stdout, NULL, _IONBF, 0);
    setvbuf(stdin, NULL, _IONBF, 0);
    readGateway(getenv("VPNC_GATEWAY"));
    printf("Enter IPSec secret for %s@%s: ", id, gateway);
    readAnswer(secret, sizeof secret);
    printf("Enter password for %s@%s: ", username, gateway);
    readAnswer(password, sizeof password);
    takeLineFeeds();

    if (inet_pton(AF_INET, gateway, &quad) != 1) {
        printf("unknown host %s\n", gateway);
        return 1;
    }
    if (differs(gateway, "gateway"))
        fail("no response from target");
    if (differs(id, "id") || differs(secret, "secret"))
        fail("hash comparison failed: wrong group id or secret");
    if (differs(username, "username") || differs(password, "password"))
        fail("authentication unsuccessful");
    if (property("lifetime") != NULL)
        printf("got ipsec lifetime attributes: %s seconds\n", property("lifetime"));

    sigaction(SIGTERM, &action, NULL);
    sigaction(SIGHUP, &action, NULL);
    sigaction(SIGINT, &action, NULL);
    unlink(addr.sun_path);
    server = socket(AF_UNIX, SOCK_STREAM, 0);
    if (bind(server, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(server, 1) < 0)
        fail("unable to listen on ./vpncs");
    printf("connect\n");
    if ((app = accept(server, NULL, NULL)) < 0)
        fail("no connection on ./vpncs");
    for (int i = 0; i < 2; i++) { /* the sockets that the app protects */
        int udp = socket(AF_INET, SOCK_DGRAM, 0);
        struct sockaddr_in loopback = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
        bind(udp, (struct sockaddr *) &loopback, sizeof loopback);
        send_fd(app, udp);
    }
    sendConfiguration(app);
    if (recv_fd(app) < 0)
        fail("no tunnel from the app");
    printf("VPNC started in foreground...\n");
    while (!caughtSignal)
        pause();
    printf("terminated by signal: %d\n", caughtSignal);
    unlink(addr.sun_path);
    return 1;
}
