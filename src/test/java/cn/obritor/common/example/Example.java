/*
 * Boots a Spring application over cn.obritor.common for the tests and as a demo. run takes
 * "key=value" strings so each test can switch features on or off; main enables local files and
 * scheduling, binds a session on the main thread, builds a tree, extends a bean, writes and reads
 * a file, then waits for a one-shot task and shows its key disappearing. Node is the small Tree
 * implementation the tree tests use.
 */
package cn.obritor.common.example;

import cn.obritor.common.core.TokenSession;
import cn.obritor.common.data.Dict;
import cn.obritor.common.data.ReflectUtils;
import cn.obritor.common.data.file.LocalFS;
import cn.obritor.common.data.tree.Tree;
import cn.obritor.common.data.tree.TreeUtils;
import cn.obritor.common.schedule.SchedulerService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An application that takes the library in by scanning cn.obritor.common and calls each part once.
 */
@SpringBootApplication(scanBasePackages = "cn.obritor.common")
public class Example {

    public static ConfigurableApplicationContext run(String... properties) {
        // Each call starts a separate context that the caller must close; the strings become
        // default properties, so environment or command-line settings override them.
        return new SpringApplicationBuilder(Example.class).properties(properties).run();
    }

    public static void main(String[] args) throws Exception {
        // Points the store at a child of a new temporary directory, which stays on disk after main
        // ends.
        String root = Files.createTempDirectory("obritor").resolve("fs").toString();
        try (ConfigurableApplicationContext ctx = run("obritor.local-fs.enabled=true",
                "obritor.local-fs.root=" + root, "obritor.schedule.enable=true")) {
            TokenSession session = new TokenSession();
            session.setUsername("alice");
            session.setPermissionList(List.of("user:read"));
            // The session is bound to the main thread only, which is why the static lookups below
            // can see it.
            TokenSession.setSession(session);
            System.out.println("currentUsername: " + TokenSession.currentUsername());
            System.out.println("hasPermission(user:read): " + TokenSession.hasPermission("user:read"));

            List<Node> flat = List.of(new Node(1L, 0L), new Node(2L, 1L), new Node(3L, 1L));
            // With root id 0, node 1 becomes the root and 2 and 3 its children, so this prints
            // "[1[2, 3]]".
            System.out.println("marshal: " + TreeUtils.marshal(flat, Node::getId, Node::getParentId, 0L));

            Object bean = ReflectUtils.addFields(new Node(4L, 0L), new Dict<>("label", "extra"));
            // BeanMap reads the new bean's properties; copying them into a HashMap gives a
            // printable map.
            System.out.println("addFields: " + new HashMap<>(BeanMap.create(bean)));

            LocalFS fs = ctx.getBean(LocalFS.class);
            fs.save("docs/hello.txt", new ByteArrayInputStream("hello".getBytes()), true);
            try (InputStream in = fs.get("docs/hello.txt")) {
                System.out.println("LocalFS get: " + new String(in.readAllBytes()));
            }

            SchedulerService scheduler = ctx.getBean(SchedulerService.class);
            // The task is due 200 ms ahead, so the next exist check still sees its key.
            scheduler.schedule("greet", () -> System.out.println("task ran"), new Date(System.currentTimeMillis() + 200));
            System.out.println("exist before run: " + scheduler.exist("greet"));
            // Polls every 10 ms, at most 500 times (about 5 seconds), until the finished task has
            // dropped its key.
            for (int i = 0; i < 500 && scheduler.exist("greet"); i++) {
                Thread.sleep(10);
            }
            System.out.println("exist after run: " + scheduler.exist("greet"));
        }
    }

    public static class Node implements Tree<Node> {
        private final Long id;
        private final Long parentId;
        /**
         * Null until marshal sets it; toString treats null and empty the same way.
         */
        private List<Node> children;

        public Node(Long id, Long parentId) {
            this.id = id;
            this.parentId = parentId;
        }

        public Long getId() {
            return id;
        }

        public Long getParentId() {
            return parentId;
        }

        @Override
        public List<Node> getChildren() {
            return children;
        }

        @Override
        public void setChildren(List<Node> children) {
            this.children = children;
        }

        @Override
        public String toString() {
            // Appends the children list only when there is one, so a leaf prints as its id alone.
            return id + (children == null || children.isEmpty() ? "" : children.toString());
        }
    }
}
